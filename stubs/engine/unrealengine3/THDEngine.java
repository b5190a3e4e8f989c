// The Unreal Engine 3 stand-in (EngineShadow) for the THD variant's UE3JavaApp.
package unrealengine3;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.Dorvalio.NC.THD.RenaissanceBlood.UE3JavaApp", isInAndroidSdk = false)
public class THDEngine extends EngineShadow
{
	@Implementation protected boolean NativeCallback_Init(int Width, int Height, float ScreenDiagonal, boolean Portrait, Object BinaryPath, boolean CrashDetected) { return Answer(InitResult, "Init", Width, Height, ScreenDiagonal, Portrait, BinaryPath, CrashDetected); }
	@Implementation protected boolean NativeCallback_InitEGLCallback() { return InitEGL(); }
	@Implementation protected void NativeCallback_PostInitUpdate(int Width, int Height) { Answer(true, "PostInitUpdate", Width, Height); }
	@Implementation protected void NativeCallback_LanguageSet(String Language) { Answer(true, "LanguageSet", Language); }
	@Implementation protected String NativeCallback_GetGraphicsPath() { Answer(true, "GetGraphicsPath"); return "CookedAndroid"; }
	@Implementation protected boolean NativeCallback_SystemCheck() { return Answer(SystemCheckResult, "SystemCheck"); }
	@Implementation protected boolean NativeCallback_SystemStats(long MemAvailable, int NumCPUCores) { return Answer(true, "SystemStats", MemAvailable, NumCPUCores); }
	@Implementation protected boolean NativeCallback_InterruptionChanged(boolean Paused) { return Answer(InterruptionResult, "InterruptionChanged", Paused); }
	@Implementation protected void NativeCallback_Cleanup() { Answer(true, "Cleanup"); }
	@Implementation protected void NativeCallback_NetworkUpdate(boolean OnWifi, boolean FullyConnected) { Answer(true, "NetworkUpdate", OnWifi, FullyConnected); }
	@Implementation protected boolean NativeCallback_InputEvent(int EventType, int X, int Y, int FingerIndex, long Seconds) { return Answer(true, "InputEvent", EventType, X, Y, FingerIndex, Seconds); }
	@Implementation protected void NativeCallback_KeyboardFinished(String TypedString) { Answer(true, "KeyboardFinished", TypedString); }
	@Implementation protected void NativeCallback_StopMovie(String MovieName) { Answer(true, "StopMovie", MovieName); }
	@Implementation protected void NativeCallback_MovieFinished() { Answer(true, "MovieFinished"); }
}
