/*
 * Drives Principal through loading a stored value, saving and launching the fit, and rejecting an
 * empty field.
 */
package es.zalretix.amaro.handroicphysics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

	@Test
	public void camposGuardanYArrancanElAjuste() {
		SharedPreferences misDatos=RuntimeEnvironment.getApplication().getSharedPreferences("preferencias", Context.MODE_PRIVATE);
		// Stored before the activity is built, so onResume shows it as "2.5".
		misDatos.edit().putFloat("R11", 2.5f).commit();
		Principal principal=Robolectric.buildActivity(Principal.class).setup().get();
		assertEquals("2.5", ((EditText) principal.findViewById(R.id.R11)).getText().toString());

		((EditText) principal.findViewById(R.id.lambda00)).setText("-1.25");
		// The second button stores every field and then starts PhaseShift with spin 0.
		principal.findViewById(R.id.button2).performClick();
		assertEquals(-1.25f, misDatos.getFloat("lambda00", 0), 0);
		// getNextStartedActivity removes the intent it returns, so the later null check sees only
		// starts made after this point.
		Intent intent=shadowOf(principal).getNextStartedActivity();
		assertEquals(PhaseShift.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra(PhaseShift.spinExtra, -1));

		((EditText) principal.findViewById(R.id.Emax)).setText("");
		principal.findViewById(R.id.button3).performClick();
		assertEquals("Valor no valido: Emax (MeV)", ShadowToast.getTextOfLatestToast());
		// Emax keeps the 350 written by the earlier click, because the failed parse aborts the
		// whole save.
		assertEquals(350f, misDatos.getFloat("Emax", 0), 0);
		// No activity starts after a failed save.
		assertNull(shadowOf(principal).getNextStartedActivity());
	}
}
