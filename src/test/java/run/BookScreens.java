package run;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvalix.booksdk.BookRepository;
import com.velvalix.booksdk.ui.BookActivity;
import com.velvalix.booksdk.ui.ClickReadActivity;
import com.velvalix.booksdk.ui.ScreenTry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import bookplatform.BookPlatform;

/**
 * The book screens against the platform stand-in: opens ClickReadActivity ("clickread") or
 * BookActivity ("book") on -Dbook (a sample book id, by its list item unless -Dbyid=true), taps
 * -Dtap (a track on the page as x,y fractions, or a list row), then saves a screenshot to
 * target/run/ and prints what the screen shows.
 */
public class BookScreens {
    static void open(String what) throws Exception {
        ScreenTry.initSdk();
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        String bookId = System.getProperty("book", BookPlatform.BOOK_ID);
        boolean clickRead = what.equals("clickread");
        Class<? extends Activity> screen = clickRead ? ClickReadActivity.class : BookActivity.class;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (Boolean.getBoolean("byid")) {
            intent.putExtra(ClickReadActivity.ARG_BOOK_ID, bookId);
        } else {
            intent.putExtra(ClickReadActivity.ARG_BOOK, BookRepository.getInstance().getBookItem(RuntimeEnvironment.getApplication(), bookId));
        }
        intent.putExtra(ClickReadActivity.ARG_EVAL, true);
        final Activity activity = Robolectric.buildActivity(screen, intent)
                .setup().get();
        ScreenTry.await(() -> false, 3000);
        String tap = System.getProperty("tap");
        if (tap != null) {
            String[] xy = tap.split(",");
            if (clickRead) {
                ((ClickReadActivity) activity).onPhotoTap(null, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            } else {
                ViewGroup list = activity.findViewById(com.velvalix.booksdk.R.id.list);
                list.getChildAt(Integer.parseInt(xy[0])).performClick();
            }
            ScreenTry.await(() -> false, 1500);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(Run.OUT, what + ".png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + png);
        System.out.println("audio heard: " + com.velvalix.booksdk.ui.Speaker.heard.size() / 32 + " ms");
        printTexts(root);
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
