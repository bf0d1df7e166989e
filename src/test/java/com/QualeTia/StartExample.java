/*
 * Without the main file, the first launch starts the download service, whose licence check
 * refuses, and validation reports a failed mount. After delivery, a second Host with fresh OBB
 * paths launches in the same sandbox and mounts the file.
 */
package com.QualeTia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, outside the default test run: mvn test -Dtest=StartExample. It launches the
 * app under Robolectric as Android does, then again once the main expansion file is delivered,
 * and prints what the Unity scene receives.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
	@Test
	public void start() throws Exception
	{
		Host first = new Host();
		first.launch();
		first.startRequestedService();
		first.validate();

		Host.deliver("main.1.com.QualeTia.obb");
		Host delivered = new Host();
		delivered.launch();
		delivered.validate();

		for (String message : Host.unityMessages())
			System.out.println("Unity <- " + message);
	}
}
