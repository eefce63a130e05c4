package net.belvinor.mmdagent;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TwitterTest extends AppTest {
	private TwitterServer mServer;


	@Before
	public void startServer() throws Exception {
		mServer = TwitterServer.start();
	}


	@After
	public void stopServer() {
		mServer.stop();
	}


	@Test
	public void statusIsPostedWithTheUploadedImage() throws Exception {
		MainActivity activity = launch();
		File image = new File(activity.getFilesDir(), "shot.png");
		// A zero byte, 0xff and CR LF check that the upload keeps raw bytes intact.
		byte[] bytes = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0, (byte) 0xff, '-', '-' };
		Files.write(image.toPath(), bytes);

		activity.mNativeUtils.sendTwitter("hello", null);
		activity.mNativeUtils.sendTwitter("look", image.getPath());

		assertEquals(2, mServer.mStatuses.size());
		assertEquals("hello", mServer.mStatuses.get(0).get("status"));
		assertNull(mServer.mStatuses.get(0).get("media_ids"));
		Map<String, String> post = mServer.mStatuses.get(1);
		assertEquals("look", post.get("status"));
		// media_ids holds the id the server gave the upload, which keys the stored bytes.
		assertArrayEquals(bytes, mServer.mMedia.get(Long.parseLong(post.get("media_ids"))));
	}


	@Test
	public void refusedPostIsDropped() throws Exception {
		launch().mNativeUtils.sendTwitter("", null);

		assertTrue(mServer.mStatuses.isEmpty());
	}
}
