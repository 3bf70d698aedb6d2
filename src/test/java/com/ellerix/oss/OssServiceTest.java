/*
 * Starts a Spring context per test with oss.type=ALIYUN, pointing the public and internal
 * endpoints at two in-memory OssStub HTTP servers on loopback. Each test then drives OssService or
 * InternalOssService and reads the results back through the same service. The servers are static,
 * so objects stored by one test stay visible to later tests in this class. Keys are stored under a
 * bucket segment, so the same key in the default bucket main and in other are separate objects.
 */
package com.ellerix.oss;

import com.ellerix.oss.stub.OssStub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Runs each job of OssService and InternalOssService in a context started with
 * {@link EnableOSSAutoConfiguration}, against two OSS stand-ins.
 */
class OssServiceTest {

    @Configuration
    @EnableOSSAutoConfiguration
    static class App {
    }

    /**
     * This uses the annotation from the config package, to check that it wires the same beans as
     * the one above.
     */
    @Configuration
    @com.ellerix.oss.config.EnableOSSAutoConfiguration
    static class ConfigPackageApp {
    }

    static OssStub endpoint;
    static OssStub internalEndpoint;

    @TempDir
    static Path downPath;

    /**
     * Port 0 lets each server pick a free port, which getEndpoint then reports.
     */
    @BeforeAll
    static void startStubs() throws IOException {
        endpoint = new OssStub(0);
        internalEndpoint = new OssStub(0);
    }

    @AfterAll
    static void stopStubs() {
        endpoint.stop();
        internalEndpoint.stop();
    }

    /**
     * Endpoints carry no scheme, and the protocol settings supply HTTP. The trailing slash is
     * appended to downPath because the getOSS2File test expects files directly inside that
     * directory.
     */
    static ApplicationContextRunner runner(Class<?> app) {
        return new ApplicationContextRunner().withUserConfiguration(app).withPropertyValues(
                "oss.type=ALIYUN", "oss.endpoint=" + endpoint.getEndpoint(), "oss.protocol=HTTP",
                "oss.internalEndpoint=" + internalEndpoint.getEndpoint(), "oss.internalProtocol=HTTP",
                "oss.bucketName=main", "oss.accessKeyId=id", "oss.accessKeySecret=secret",
                "oss.downPath=" + downPath + "/");
    }

    /**
     * Each call builds and closes a fresh context, so beans are new per test while the stored
     * objects persist.
     */
    static void withOss(Consumer<OssService> job) {
        runner(App.class).run(context -> job.accept(context.getBean(OssService.class)));
    }

    /**
     * The null check turns a missing stream into an assertion failure instead of a
     * NullPointerException. The stream is closed after reading, and IOException is rethrown
     * unchecked so callers inside lambdas need no throws clause.
     */
    static String read(InputStream stream) {
        assertThat(stream).isNotNull();
        try (stream) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void uploadBase64() {
        withOss(oss -> {
            oss.uploadBase64(Base64.getEncoder().encodeToString(bytes("b64")), "b64/a.txt");
            // Same key, different bucket: the later upload must not overwrite the first, as the
            // reads below check.
            oss.uploadBase64(Base64.getEncoder().encodeToString(bytes("b64 named")), "b64/a.txt", "other");
            assertThat(read(oss.getOSS2InputStream("b64/a.txt"))).isEqualTo("b64");
            assertThat(read(oss.getOSS2InputStream("b64/a.txt", "other"))).isEqualTo("b64 named");
        });
    }

    @Test
    void uploadFileStream() {
        withOss(oss -> {
            oss.uploadFileStream(bytes("array"), "array.txt");
            oss.uploadFileStream(bytes("array named"), "array.txt", "other");
            assertThat(read(oss.getOSS2InputStream("array.txt"))).isEqualTo("array");
            assertThat(read(oss.getOSS2InputStream("array.txt", "other"))).isEqualTo("array named");
        });
    }

    @Test
    void uploadLocalFile() throws IOException {
        File file = Files.writeString(downPath.resolve("upload.txt"), "file").toFile();
        withOss(oss -> {
            oss.uploadFile(file, "file.txt");
            oss.uploadFile(file, "file.txt", "other");
            assertThat(read(oss.getOSS2InputStream("file.txt"))).isEqualTo("file");
            assertThat(read(oss.getOSS2InputStream("file.txt", "other"))).isEqualTo("file");
        });
    }

    @Test
    void uploadInputStream() {
        withOss(oss -> {
            oss.uploadFile(new ByteArrayInputStream(bytes("stream")), "stream.txt");
            oss.uploadFile(new ByteArrayInputStream(bytes("stream named")), "stream.txt", "other");
            assertThat(read(oss.getOSS2InputStream("stream.txt"))).isEqualTo("stream");
            assertThat(read(oss.getOSS2InputStream("stream.txt", "other"))).isEqualTo("stream named");
        });
    }

    @Test
    void getOSS2FileWritesTheKeysLastSegmentIntoDownPath() {
        withOss(oss -> {
            // Keys with folder segments check that only the last segment, down.txt, names the
            // downloaded file.
            oss.uploadFileStream(bytes("down"), "tenant/out/down.txt");
            oss.uploadFileStream(bytes("down named"), "tenant/out/named.txt", "other");
            File file = oss.getOSS2File("tenant/out/down.txt");
            File named = oss.getOSS2File("tenant/out/named.txt", "other");
            assertThat(file).isEqualTo(downPath.resolve("down.txt").toFile()).hasContent("down");
            assertThat(named).isEqualTo(downPath.resolve("named.txt").toFile()).hasContent("down named");
        });
    }

    @Test
    void isExistFile() {
        withOss(oss -> {
            oss.uploadFileStream(bytes("exists"), "exists.txt");
            assertThat(oss.isExistFile("exists.txt")).isTrue();
            assertThat(oss.isExistFile("absent.txt")).isFalse();
        });
    }

    @Test
    void signedUrls() {
        withOss(oss -> {
            // Expires is in epoch seconds. For example, now = 1000 expects 4600 for the default
            // hour and 1600 for 600 seconds, each within ±5 s.
            long now = System.currentTimeMillis() / 1000;
            assertSigned(oss.getImageUrl("img/a.png"), "/main/img/a.png", now + 3600);
            assertSigned(oss.getImageUrl("img/a.png", "other"), "/other/img/a.png", now + 3600);
            assertSigned(oss.getImageUrlTime("img/a.png", 600L), "/main/img/a.png", now + 600);
        });
    }

    static void assertSigned(String url, String path, long expires) {
        URI uri = URI.create(url);
        // Signed URLs are expected with https even though the clients are configured with HTTP.
        assertThat(uri.getScheme()).isEqualTo("https");
        assertThat(uri.getPath()).isEqualTo(path);
        // Keeps only the digits after Expires=, and \b stops a match inside a longer name. Without
        // that parameter the whole query survives and parseLong throws, failing the test.
        String value = uri.getQuery().replaceAll(".*\\bExpires=(\\d+).*", "$1");
        assertThat(Long.parseLong(value)).isBetween(expires - 5, expires + 5);
    }

    @Test
    void internalOssServiceWorksThroughTheInternalEndpoint() {
        runner(App.class).run(context -> {
            InternalOssService internal = context.getBean(InternalOssService.class);
            internal.uploadFileStream(bytes("internal"), "internal.txt");
            assertThat(read(internal.getOSS2InputStream("internal.txt"))).isEqualTo("internal");
            assertThat(internal.isExistFile("internal.txt")).isTrue();
            // The public service asks the other server, so an object written through the internal
            // client must be absent there.
            assertThat(context.getBean(OssService.class).isExistFile("internal.txt")).isFalse();
        });
    }

    @Test
    void eitherAnnotationWiresTheServicesOnlyForAliyun() {
        runner(ConfigPackageApp.class).run(context -> {
            assertThat(context).hasSingleBean(OssService.class).hasSingleBean(InternalOssService.class);
            OssService oss = context.getBean(OssService.class);
            oss.uploadFileStream(bytes("config"), "config.txt");
            assertThat(read(oss.getOSS2InputStream("config.txt"))).isEqualTo("config");
        });
        // The later oss.type overrides ALIYUN: the context still starts and binds properties but
        // creates neither service.
        runner(App.class).withPropertyValues("oss.type=MINIO").run(context -> {
            assertThat(context).hasNotFailed().hasSingleBean(OSSProperties.class);
            assertThat(context).doesNotHaveBean(OssService.class).doesNotHaveBean(InternalOssService.class);
        });
    }

    @Test
    void errorsAreLoggedAndGiveNoResult() {
        withOss(oss -> {
            // Space and ! are outside the Base64 alphabet, so decoding fails. The call must return
            // without throwing and store nothing.
            oss.uploadBase64("not base64!", "bad.txt");
            assertThat(oss.isExistFile("bad.txt")).isFalse();
            // A missing object yields null rather than an exception.
            assertThat(oss.getOSS2InputStream("missing.txt")).isNull();
            assertThat(oss.getOSS2File("missing.txt")).isNull();
            // A null expiry yields null instead of a URL.
            assertThat(oss.getImageUrlTime("img/a.png", null)).isNull();
        });
    }
}
