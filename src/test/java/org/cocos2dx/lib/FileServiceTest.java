/*
 * Checks that text saved through FileService reads back unchanged, Chinese characters included,
 * and that a name is found whether or not .txt is added on save or on read.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileServiceTest {
	@Test
	public void savedTextReadsBackWithOrWithoutTxt() throws Exception {
		FileService file = new FileService(RuntimeEnvironment.getApplication());
		file.save("NormalNodifyServiceState", "127.0.0.1:9000:玩家");
		assertEquals("127.0.0.1:9000:玩家", file.read("NormalNodifyServiceState.txt"));
		// This is the reverse case: .txt is given on save and left off on read.
		file.save("other.txt", "x");
		assertEquals("x", file.read("other"));
	}
}
