/*
 * Splits the calls property into calls on ';' and into words on whitespace, sends each call to
 * GameUtils or to the single AndroidTools object by its class word, and prints the call with its
 * result. The AndroidTools object is shared by all calls, so a call can depend on state left by an
 * earlier one, such as a batch begun before its files are copied. Example:
 * -Dcalls="AndroidTools.GetDataFiles data; GameUtils.checkApkExist com.x".
 */
package com.ralraro;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The start: plays Unity's part under Robolectric. It starts an Activity as UnityPlayerActivity
 * does, then makes the calls given in -Dcalls ("Class.Method arg arg; ..."), on GameUtils
 * statically and on one AndroidTools object, and prints each with what it returned.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	@Test
	public void run() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		AndroidTools tools = new AndroidTools();
		for (String call : System.getProperty("calls", "").split(";")) {
			String[] words = call.trim().split("\\s+");
			// An empty property or a trailing ';' gives an empty first word, which is skipped.
			if (words[0].isEmpty()) continue;
			String[] name = words[0].split("\\.");
			// Any class word other than AndroidTools goes to GameUtils with a null target, which
			// works for its static methods.
			Object target = name[0].equals("AndroidTools") ? tools : null;
			Class<?> type = target != null ? AndroidTools.class : GameUtils.class;
			String[] args = Arrays.copyOfRange(words, 1, words.length);
			String result;
			try {
				result = String.valueOf(invoke(type, target, name[1], args));
			} catch (InvocationTargetException e) {
				// Exceptions thrown by the called method are printed as their cause. Lookup or
				// parse errors, such as a name without a dot or a non-number for an int, are
				// printed as failed.
				result = "threw " + e.getCause();
			} catch (Exception e) {
				result = "failed: " + e;
			}
			System.out.println(words[0] + "(" + String.join(", ", args) + ") -> " + result);
		}
	}

	private static Object invoke(Class<?> type, Object target, String name, String[] args) throws Exception {
		// Takes the first public method whose name and argument count match; overloads with the
		// same count are not told apart.
		for (Method method : type.getMethods()) {
			Class<?>[] params = method.getParameterTypes();
			if (!method.getName().equals(name) || params.length != args.length) continue;
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				// Only int parameters are converted; every other parameter gets the raw word.
				values[i] = params[i] == int.class ? Integer.valueOf(args[i]) : args[i];
			}
			Object result = method.invoke(target, values);
			// String arrays become readable text; other results are printed with String.valueOf.
			return result instanceof String[] ? Arrays.toString((String[]) result) : result;
		}
		throw new NoSuchMethodException(type.getSimpleName() + "." + name + " with " + args.length + " arguments");
	}
}
