package scratch;

import android.content.Intent;
import com.w38s.TransactionDetailsActivity;
import org.json.JSONObject;
import org.junit.Test;
import java.nio.file.Files;
import java.nio.file.Path;
import testing.AppTest;

public class ScratchTrxTest extends AppTest {
    @Test
    public void menu() throws Exception {
        signIn("demo", "demo-token");
        prefs().saveProducts(new JSONObject(Files.readString(Path.of("stubs/server/seed.json"))).getJSONArray("products"));
        TransactionDetailsActivity a = launch(TransactionDetailsActivity.class, new Intent().putExtra("id", 1));
        System.out.println("after launch: menu=" + a.getWindow().getDecorView() );
        for (int i = 0; i < 50; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20);}
        androidx.appcompat.widget.Toolbar t = a.findViewById(com.onyizreload.w38s.R.id.toolbar);
        System.out.println("toolbar menu size=" + t.getMenu().size());
        java.lang.reflect.Field fm = TransactionDetailsActivity.class.getDeclaredField("optionsMenu"); fm.setAccessible(true);
        java.lang.reflect.Field ft = TransactionDetailsActivity.class.getDeclaredField("transaction"); ft.setAccessible(true);
        System.out.println("optionsMenu=" + fm.get(a) + " trx=" + ft.get(a) + " actionbar=" + a.getSupportActionBar());
        for (int i = 0; i < t.getMenu().size(); i++) System.out.println(" item " + t.getMenu().getItem(i).getTitle());
    }
}
