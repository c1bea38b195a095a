/*
 * Holds an app id, company name, employee id and password for basic authentication. The fields are
 * final and public, so direct field access and the getters return the same values, which are set
 * once in the constructor.
 */
package com.valdadex.credentials;

/**
 * A container object used to store the information required to authenticate with basic auth.
 */
public class BasicBayunCredentials {

    public final String appId;
    public final String companyName;
    public final String employeeId;
    public final String password;

    public BasicBayunCredentials(String appId, String companyName, String employeeId,String password) {
        this.appId = appId;
        this.companyName = companyName;
        this.employeeId = employeeId;
        this.password = password;
    }


    public String getAppId() {
        return appId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public String getPassword() {
        return password;
    }
}
