/*
 * Holds the reply of RestClient.getSaltValues: user and employee ids, plus separate auth and key
 * salts for both the user and the employee. Accessors only copy values in and out.
 */
package com.valdadex.http.model;

public class SaltResponseInfo {

        /**
         * Fields are package-private, so other classes in com.valdadex.http.model can read them
         * without the getters; Gson fills them by reflection either way.
         */
        String userId;
        String employeeId;
        /**
         * Auth and key salts are kept apart, matching the separate auth and key password hashes
         * that the REST calls send.
         */
        String userAuthSalt;
        String userKeySalt;
        /**
         * This pair is what authentication expects as employeeAuthSalt and employeeKeySalt.
         */
        String employeeAuthSalt;
        String employeeKeySalt;

    public String getUserId ()
        {
            return userId;
        }

        public void setUserId (String userId)
        {
            this.userId = userId;
        }

        public String getEmployeeId ()
        {
            return employeeId;
        }

        public void setEmployeeId (String employeeId)
        {
            this.employeeId = employeeId;
        }

        public String getUserAuthSalt ()
        {
            return userAuthSalt;
        }

        public void setUserAuthSalt (String userAuthSalt)
        {
            this.userAuthSalt = userAuthSalt;
        }

        public String getUserKeySalt ()
        {
            return userKeySalt;
        }

        public void setUserKeySalt (String userKeySalt)
        {
            this.userKeySalt = userKeySalt;
        }

        public String getEmployeeAuthSalt ()
        {
            return employeeAuthSalt;
        }

        public void setEmployeeAuthSalt (String employeeAuthSalt)
        {
            this.employeeAuthSalt = employeeAuthSalt;
        }

        public String getEmployeeKeySalt ()
        {
            return employeeKeySalt;
        }

        public void setEmployeeKeySalt (String employeeKeySalt)
        {
            this.employeeKeySalt = employeeKeySalt;
        }
}
