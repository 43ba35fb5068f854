// Stand-in for the Rave Social SDK's scene outcome (sign-in service).
package co.ravesocial.sdk;

public enum RaveCallbackResult
{
    RESULT_SUCCESSFUL, RESULT_CANCELED, RESULT_ERROR
}
