/*
 * Defines the error codes as plain string constants, so callers compare them with String.equals.
 * The value, not the constant's name, is what gets passed around at runtime. Most values are the
 * constant name in camel case with a BayunError prefix; the exceptions are noted below.
 */
package com.valdadex.constants;

/**
 * Error codes of encryption/decryption.
 */
public class BayunError {

    public static final String ERROR_ACCESS_DENIED = "BayunErrorAccessDenied";
    public static final String ERROR_INTERNET_CONNECTION = "BayunErrorInternetConnection";
    public static final String ERROR_REQUEST_TIMEOUT = "BayunErrorRequestTimeOut";
    public static final String ERROR_COULD_NOT_CONNECT_TO_SERVER = "BayunErrorCouldNotConnectToServer";
    public static final String ERROR_ENCRYPTION_FAILED = "BayunErrorEncryptionFailed";
    public static final String ERROR_DECRYPTION_FAILED = "BayunErrorDecryptionFailed";
    public static final String ERROR_INVALID_PASSPHRASE = "BayunErrorInvalidPassphrase";
    public static final String ERROR_INVALID_PASSWORD = "BayunErrorInvalidPassword";
    public static final String ERROR_PASSPHRASE_CANNOT_BE_NULL = "BayunErrorPassphraseCannotBeNull";
    /**
     * The value ends in the singular Credential.
     */
    public static final String ERROR_INVALID_CREDENTIALS = "BayunErrorInvalidCredential";
    public static final String ERROR_CREDENTIALS_CANNOT_BE_NULL = "BayunErrorCredentialsCannotBeNull";
    /**
     * The value spells the last word as InActive.
     */
    public static final String ERROR_USER_INACTIVE = "BayunErrorUserInActive";
    public static final String ERROR_APP_NOT_LINKED = "BayunErrorAppNotLinked";
    public static final String ERROR_INVALID_APP_ID = "BayunErrorInvalidAppId";
    public static final String ERROR_SOMETHING_WENT_WRONG = "BayunErrorSomethingWentWrong";
    public static final String ERROR_AUTHENTICATION_FAILED  = "BayunErrorAuthenticationFailed";
    public static final String ERROR_TEXT_CANNOT_BE_NULL = "BayunErrorTextCannotBeNull";
    public static final String ERROR_DATA_CANNOT_BE_NULL = "BayunErrorDataCannotBeNull";
    /**
     * The value ends in Nil, not Null.
     */
    public static final String ERROR_FILE_CANNOT_BE_NULL = "BayunErrorFileCannotBeNil";
    /**
     * The value reads CompanyNameCannotBeNull, although the constant name leaves out Name.
     */
    public static final String ERROR_COMPANY_CANNOT_BE_NULL = "BayunErrorCompanyNameCannotBeNull";
    public static final String ERROR_INVALID_COMPANY_NAME = "BayunErrorInvalidCompanyName";
    public static final String ERROR_COMPANY_EMPLOYEE_ID_CANNOT_BE_NULL = "BayunErrorCompanyEmployeeIdCannotBeNull";
    public static final String ERROR_GROUP_ID_CANNOT_BE_NULL = "BayunErrorGroupIdCannotBeNull";
    /**
     * The value ends in DoesNotExists.
     */
    public static final String ERROR_EMPLOYEE_DOESNT_EXIST = "BayunErrorEmployeeDoesNotExists";
    /**
     * The value reads GroupDoesNotExistsForGroupId, not InvalidGroupId.
     */
    public static final String ERROR_INVALID_GROUP_ID = "BayunErrorGroupDoesNotExistsForGroupId";
    /**
     * The value reads EmployeeDoesNotExistForGroupId.
     */
    public static final String ERROR_EMPLOYEE_DOESNT_BELONG_TO_GROUP = "BayunErrorEmployeeDoesNotExistForGroupId";
    public static final String ERROR_MEMBER_EXISTS_IN_GROUP = "BayunErrorMemberAlreadyExistsInGroup";
    public static final String ERROR_CANNOT_JOIN_PRIVATE_GROUP = "BayunErrorCannotJoinPrivateGroup";
    /**
     * This value has no Error after the Bayun prefix.
     */
    public static final String ERROR_GROUP_TYPE_CANNOT_BE_NULL = "BayunGroupTypeCannotBeNull";
    public static final String ERROR_NO_INPUT_JSON = "BayunErrorNoInputJSON";
    public static final String ERROR_NO_KEY_FORMAT_HASHMAP = "BayunErrorNoKeyFormatHashmap";
    public static final String ERROR_KEY_NOT_FOUND_IN_JSON = "BayunErrorKeyNotFoundInJSON";

}
