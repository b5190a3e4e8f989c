// Stand-in for the Unreal Engine 3 native library (libUnrealEngine3.so), which can't be had here. Under Robolectric
// the UE3JavaApp native methods land in this shadow, which acts as a plain engine: it answers success, asks the
// activity for its EGL config during InitEGLCallback as the engine does, and records every call with its arguments.
// Init, SystemCheck and InterruptionChanged answer what their fields say, so a run can act as a refusing engine.
// Robolectric finds shadow methods only on the class named for each UE3JavaApp, so AndroidEngine and THDEngine
// each list the native methods; what they do is here.
package unrealengine3;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

public class EngineShadow extends ShadowActivity
{
	public static final List<Object[]> Calls = new ArrayList<Object[]>();
	public static boolean InitResult = true;
	public static boolean SystemCheckResult = true;
	public static boolean InterruptionResult = true;

	@RealObject
	protected Activity App;

	public static synchronized void Reset()
	{
		Calls.clear();
		InitResult = true;
		SystemCheckResult = true;
		InterruptionResult = true;
	}

	private static synchronized void Record(String Name, Object... Args)
	{
		Object[] Call = new Object[Args.length + 1];
		Call[0] = Name;
		System.arraycopy(Args, 0, Call, 1, Args.length);
		Calls.add(Call);
	}

	// the arguments of each recorded call to Name, oldest first
	public static synchronized List<Object[]> CallsTo(String Name)
	{
		List<Object[]> Found = new ArrayList<Object[]>();
		for (Object[] Call : Calls)
			if (Call[0].equals(Name))
				Found.add(Arrays.copyOfRange(Call, 1, Call.length));
		return Found;
	}

	protected static boolean Answer(boolean Result, String Name, Object... Args)
	{
		Record(Name, Args);
		return Result;
	}

	// the engine asks the activity for an EGL config, with the default request, and says whether it got one
	protected boolean InitEGL()
	{
		Record("InitEGLCallback");
		try
		{
			Class<?> Parms = Class.forName(App.getClass().getName() + "$EGLConfigParms", true, App.getClass().getClassLoader());
			Object Requested = Parms.getConstructor(App.getClass()).newInstance(App);
			Object Selected = App.getClass().getMethod("JavaCallback_InitEGL", Parms).invoke(App, Requested);
			return Parms.getField("validConfig").getInt(Selected) == 1;
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}
}
