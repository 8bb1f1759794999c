package com.cyrarex.kaka;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.rules.TemporaryFolder;

import stubs.device.Device;

/** Plays steps on the device stand-in (stubs/device's script syntax), written as a script in the test's folder. */
final class DeviceScript {
	private DeviceScript() {
	}

	static void play(TemporaryFolder dir, Device phone, List<String> steps) throws Exception {
		// Each call gets a new file, removed with the folder after the test.
		File file = dir.newFile();
		Files.write(file.toPath(), steps, StandardCharsets.UTF_8);
		// readScript runs after this property names the new file.
		System.setProperty("device.script", file.getPath());
		Device.readScript();
		phone.play();
	}
}
