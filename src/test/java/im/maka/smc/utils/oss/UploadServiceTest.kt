/*
 * Runs UploadService against StubBackend, which serves both the STS credential endpoints and the
 * object store, then checks the stored objects and the recorded requests. logIn signs a user in
 * and clears the singleton's credentials before each test. restore turns off the failure switches
 * and proxy properties afterwards so one test's setup does not leak into the next. Keys given to
 * UploadParam are mapped to stored keys by prefix.
 */
package im.maka.smc.utils.oss

import im.maka.smc.TestSupport
import im.maka.smc.user.User
import im.maka.smc.user.UserManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.backend.StubBackend
import java.io.File

/** UploadService with the real OSS SDK against the stub backend's STS and OSS. */
@RunWith(RobolectricTestRunner::class)
class UploadServiceTest {
    private lateinit var backend: StubBackend
    private lateinit var uid: String
    private val service get() = UploadService.getInstance()

    @Before
    fun logIn() {
        backend = TestSupport.pointAppAtBackend()
        val token = backend.signIn(mapOf("username" to "uploader", "secret" to "s"))
        uid = backend.uidOf(token)
        UserManager.getInstance().saveUser(User(uid, "uploader", null, token, null, null, null, null, null, null, null, null, null))
        service.clearSts() // the service is a process-wide singleton: start without credentials
    }

    @After
    fun restore() {
        backend.setNewStsFailing(false)
        backend.setOssForbidden(false)
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
    }

    /**
     * Counts every recorded request to the path, including those made by earlier uploads in the
     * same test.
     */
    private fun stsCalls(path: String) = backend.requests().count { it.path == path }

    @Test
    fun uploadsFileAndBytesUnderKeysMappedByPrefix() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "pic.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val file2 = File(RuntimeEnvironment.getApplication().cacheDir, "pic2.png").apply { writeBytes(byteArrayOf(4, 5)) }
        // A leading slash maps straight under the user folder: /pic.png becomes
        // user/<uid>/pic.png, and the param's key is rewritten to that.
        val fileParam = UploadParam.fromPNGFile("/pic.png", file.path)
        assertTrue(service.uploadData(fileParam, null))
        assertTrue(service.uploadData(UploadParam.fromPNGFile("image/pic2.png", file2.path), null))
        assertEquals("user/$uid/pic.png", fileParam.key)
        // Credentials come from the per-user endpoint, and the old one is not called while that
        // works.
        assertTrue(stsCalls("/api/plat/v1/users/$uid/stss") > 0)
        assertEquals(0, stsCalls("/api/v1/stss/$uid"))

        // music/ and event/ keep their prefix under the user folder, template/ is stored under
        // event/, image/ becomes images/ (see pic2 below), and an http URL keeps only its path
        // without the leading slash.
        val expected = mapOf(
            "music/a.mp3" to "user/$uid/music/a.mp3",
            "event/a.json" to "user/$uid/event/a.json",
            "template/t.json" to "user/$uid/event/t.json",
            "http://cdn.example/abs/a.txt" to "abs/a.txt",
        )
        expected.forEach { (key, stored) ->
            assertTrue(key, service.uploadData(UploadParam.fromJsonString(key, "data of $key"), null))
            assertArrayEquals(key, "data of $key".toByteArray(), backend.`object`(stored))
        }
        assertArrayEquals(byteArrayOf(1, 2, 3), backend.`object`("user/$uid/pic.png"))
        assertArrayEquals(byteArrayOf(4, 5), backend.`object`("user/$uid/images/pic2.png"))
        // Files given through fromPNGFile are stored with an image/png content type.
        assertEquals("image/png", backend.objects()["user/$uid/pic.png"]!!.contentType())

        // copy maps both keys the same way, so /pic.png is copied to user/<uid>/images/copy.png.
        assertTrue(service.copy("/pic.png", "image/copy.png"))
        assertArrayEquals(byteArrayOf(1, 2, 3), backend.`object`("user/$uid/images/copy.png"))
    }

    @Test
    fun keepOnlyUploadAsksTheCdnForTheKeyItWrites() {
        // The CDN is reached through the backend as the http proxy, which records the HEAD.
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", backend.port().toString())
        // With overwrite false the service asks the CDN first; the URL key is stored as
        // image/kept.bin with no user folder.
        val param = UploadParam("http://cdn.example/image/kept.bin", byteArrayOf(7)).apply { overwrite = false }
        assertTrue(service.uploadData(param, null))
        assertEquals(listOf("/image/kept.bin"), backend.requests().filter { it.method == "HEAD" }.map { it.path })
        assertArrayEquals(byteArrayOf(7), backend.`object`("image/kept.bin"))
    }

    @Test
    fun fallsBackToOldStsWhenNewOneFails() {
        // With the per-user endpoint failing, credentials must come from /api/v1/stss/<uid> and
        // the upload still succeeds.
        backend.setNewStsFailing(true)
        assertTrue(service.uploadData(UploadParam("image/old.bin", byteArrayOf(9)), null))
        assertTrue(stsCalls("/api/v1/stss/$uid") > 0)
        assertArrayEquals(byteArrayOf(9), backend.`object`("user/$uid/images/old.bin"))
    }

    @Test
    fun forbiddenUploadDropsStsData() {
        assertTrue(service.uploadData(UploadParam("image/first.bin", byteArrayOf(1)), null))
        backend.setOssForbidden(true)
        // A 403 from the store makes uploadData return false and drops the cached credentials.
        // before is counted after the failure, so only the refetch for the next upload is
        // compared.
        assertFalse(service.uploadData(UploadParam("image/denied.bin", byteArrayOf(2)), null))
        backend.setOssForbidden(false)
        val before = stsCalls("/api/plat/v1/users/$uid/stss")
        assertTrue(service.uploadData(UploadParam("image/again.bin", byteArrayOf(3)), null))
        assertTrue("new STS fetched after the 403", stsCalls("/api/plat/v1/users/$uid/stss") > before)
        assertArrayEquals(byteArrayOf(3), backend.`object`("user/$uid/images/again.bin"))
    }
}
