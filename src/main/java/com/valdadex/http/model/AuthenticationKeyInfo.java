/*
 * Holds the reply of RestClient.getKey: company and admin keys, the employee private key, status
 * and expiry, all kept as strings. It has only plain accessors with no checks, and any field
 * missing from the reply stays null.
 */
package com.valdadex.http.model;

public class AuthenticationKeyInfo {

    private String companyKey;
    private String adminPrivateKey;
    /**
     * Stored as text; nothing here parses it as a date.
     */
    private String expiry;
    private String employeeStatus;
    private String employeePrivateKey;

    public String getEmployeePrivateKey() {
        return employeePrivateKey;
    }

    public void setEmployeePrivateKey(String employeePrivateKey) {
        this.employeePrivateKey = employeePrivateKey;
    }

    public String getAdminPrivateKey() {
        return adminPrivateKey;
    }

    public void setAdminPrivateKey(String adminPrivateKey) {
        this.adminPrivateKey = adminPrivateKey;
    }

    public String getCompanyKey() {
        return companyKey;
    }

    public void setCompanyKey(String companyKey) {
        this.companyKey = companyKey;
    }

    public String getEmployeeStatus() {
        return employeeStatus;
    }

    public void setEmployeeStatus(String employeeStatus) {
        this.employeeStatus = employeeStatus;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    
}
