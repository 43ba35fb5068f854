// Stand-in for the Rave scene pack's sign-up result (sign-in service).
package co.ravesocial.bigfishscenepack;

public class BigFishSignUpData
{
    public boolean passedCoppaCheck;

    public BigFishSignUpData(boolean passedCoppaCheck)
    {
        this.passedCoppaCheck = passedCoppaCheck;
    }
}
