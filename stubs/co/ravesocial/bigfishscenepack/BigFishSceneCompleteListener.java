// Stand-in for the Rave scene pack's scene outcome callback (sign-in service).
package co.ravesocial.bigfishscenepack;

import co.ravesocial.sdk.RaveCallbackResult;
import co.ravesocial.sdk.RaveException;

public interface BigFishSceneCompleteListener
{
    void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException exception);
}
