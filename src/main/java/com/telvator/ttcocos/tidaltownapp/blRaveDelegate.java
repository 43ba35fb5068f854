/*
 * Receives bfgRave sign-in, profile and display-name callbacks. Only a successful login and a
 * login error produce output, as log lines through NativeEngine; every other callback does
 * nothing.
 */
package com.telvator.ttcocos.tidaltownapp;

import com.telvator.bfglib.bfgreporting.bfgRave;

class blRaveDelegate implements bfgRave.bfgRaveDelegate
{
    public void bfgRaveSignInSucceeded() {
    }
    
    public void bfgRaveUserDidLogin(bfgRave.LoginDetails loginDetails) {
        // The ID is read through RaveReporter when the callback fires, so the log shows whichever
        // user RaveSocial reports as current.
        NativeEngine.WriteLog("bfgRaveUserDidLogin: " + RaveReporter.raveId());
    }
    
    public void bfgRaveUserDidLogout() {
    }
    
    public void bfgRaveProfileSucceeded() {
    }
    
    public void bfgRaveProfileFailedWithError(Exception e) {
    }
    
    public void bfgRaveProfileCanceled() {
    }
    
    public void bfgRaveUserLoginError(Exception e) {
        // A null exception is ignored, so nothing is logged for it.
        if (e != null)
            NativeEngine.WriteLog("bfgRaveUserLoginError: " + e.getMessage());
    }
    
    public void bfgRaveChangeDisplayNameDidSucceed() {
    }
    
    public void bfgRaveChangeDisplayNameDidFailWithError(Exception e) {
    }
    
    public void bfgRaveSignInCOPPAResult(boolean coppaResult) {
    }
    
    public void bfgRaveSignInFailedWithError(Exception e) {
    }
    
    public void bfgRaveSignInCancelled() {
    }
}
