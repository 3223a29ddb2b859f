/*
 * Calls each DtTestCase job once against a local AppiumServer and prints two view positions and
 * the logged code, while the server prints each touch event it records.
 */
package com.dt.android.appium;

import com.dt.model.LocationElement;

import io.appium.java_client.android.AndroidDriver;

import org.openqa.selenium.remote.DesiredCapabilities;

import standin.AppiumServer;

/** Runs each job of DtTestCase once against the stand-ins in stubs/ (put stubs/ first on PATH). */
public class Example {
	public static void main(String[] args) throws Exception {
		AppiumServer server = new AppiumServer("stubs/screen.xml");
		AndroidDriver driver = new AndroidDriver(server.start(), new DesiredCapabilities());
		DtTestCase testCase = new DtTestCase(driver);

		System.out.println("findView: " + testCase.findView(new LocationElement("", "", "android.widget.TextView", "1")).getLocation());
		System.out.println("findWebView: " + testCase.findWebView("//android.widget.Button").getLocation());
		testCase.clickXY(540, 960);
		testCase.payPwd("1230");
		testCase.longInPwdq("a123");
		testCase.englishInputMethod();
		testCase.ChineseInputMethod();
		// Logs the code from another thread a second later, so verdictcode is already waiting
		// within its 5000 timeout; a failure here is only printed.
		new Thread(() -> {
			try {
				Thread.sleep(1000);
				Runtime.getRuntime().exec("adb shell log -t AAA code:654321").waitFor();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		System.out.println("verdictcode: " + testCase.verdictcode(5000));

		// The driver quits before the server stops, because the server has to receive the
		// session-ending request.
		driver.quit();
		server.stop();
	}
}
