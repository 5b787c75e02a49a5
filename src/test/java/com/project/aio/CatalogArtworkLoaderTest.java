/*
 * Checks CatalogArtworkLoader against a local TestServer. Packaged artwork stays in place. HTTPS
 * artwork for other ids is fetched once and then served from its cache. A body that does not
 * decode as an image falls back to the given drawable and is not kept on disk.
 */
package com.project.aio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class CatalogArtworkLoaderTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private ImageView view() {
    ImageView view = new ImageView(context);
    new FrameLayout(context).addView(view);
    return view;
  }

  /**
   * Resource id the drawable was created from; -1 means it came from a decoded bitmap rather than
   * from a resource.
   */
  private static int resource(ImageView view) {
    return shadowOf(view.getDrawable()).getCreatedFromResId();
  }

  @Test
  public void packagedArtStaysAndOtherHttpsArtIsDownloadedOnceUnlessItIsNoImage()
      throws Exception {
    // Makes BitmapFactory reject bytes that are not a real image, so the HTML body fails to
    // decode.
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    // Real PNG bytes from the project's drawable folder, so this body decodes successfully.
    byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/tvq.png"));
    String art = "https://catalog.example/art/new.png";
    try (TestServer server = new TestServer().serve("/art/new.png", 200, png)
        .serve("/art/bad.png", 200, "<html>not an image</html>".getBytes())) {
      CatalogArtworkLoader loader = new CatalogArtworkLoader(context);
      ImageView packaged = view();
      // tvq has packaged art, so its view keeps R.drawable.tvq and no request is made for it.
      loader.load("tvq", art, packaged, R.drawable.tvq);
      ImageView first = view();
      loader.load("new", art, first, R.drawable.button);
      TestServer.waitFor(() -> resource(first) == -1);
      ImageView second = view();
      // The second load for the same id is answered from the cache, which the single-entry request
      // list below confirms.
      loader.load("new", art, second, R.drawable.button);
      TestServer.waitFor(() -> resource(second) == -1);
      assertEquals(R.drawable.tvq, resource(packaged));
      assertEquals(Arrays.asList("/art/new.png"), server.requests);

      ImageView bad = view();
      loader.load("new", "https://catalog.example/art/bad.png", bad, R.drawable.button);
      // A failure leaves the fallback drawable unchanged, so the test waits for the failing load
      // by draining the loader's private executor.
      Field field = CatalogArtworkLoader.class.getDeclaredField("executor");
      field.setAccessible(true);
      ExecutorService executor = (ExecutorService) field.get(loader);
      executor.shutdown();
      executor.awaitTermination(10, TimeUnit.SECONDS);
      // Runs what the drained work posted to the main thread.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(R.drawable.button, resource(bad));
      assertEquals(Arrays.asList("/art/new.png", "/art/bad.png"), server.requests);
      // Only the good image stays in the cache.
      assertEquals(1, new File(context.getFilesDir(), "catalog-artwork").list().length);
    }
  }
}
