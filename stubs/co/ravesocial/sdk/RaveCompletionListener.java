// Stand-in for the Rave Social SDK's completion callback (sign-in service): null means success.
package co.ravesocial.sdk;

public interface RaveCompletionListener
{
    void onComplete(RaveException exception);
}
