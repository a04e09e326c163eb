/*
 * Reads the raw resource named by an intent extra into memory in 4096-byte chunks, decodes the
 * whole of it once as UTF-8, and shows it in a text view under a toolbar that serves as the action
 * bar.
 */
package telvorix.visualplayer.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import telvorix.visualplayer.R;

/**
 * Shows the text of the raw resource passed under KEY_RESOURCE_ID, titled with KEY_TITLE when
 * given.
 */
public class DocViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_view);
        // Installing the toolbar as the action bar is what lets getSupportActionBar below set the
        // title on it.
        setSupportActionBar(findViewById(R.id.doc_view_toolbar));
        String title = getIntent().getStringExtra("telvorix.visualplayer.KEY_TITLE");
        if (title != null)
            getSupportActionBar().setTitle(title);

        int resourceId = getIntent().getIntExtra("telvorix.visualplayer.KEY_RESOURCE_ID", 0);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = getResources().openRawResource(resourceId)) {
            byte[] buffer = new byte[4096];
            int n;
            // Bytes are gathered first and decoded only at the end, so a multi-byte UTF-8
            // character split across two reads still decodes whole.
            while ((n = in.read(buffer)) > 0)
                text.write(buffer, 0, n);
        } catch (IOException e) {
            // On a read error the bytes read so far are still shown.
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.doc_view_text)).setText(new String(text.toByteArray(), StandardCharsets.UTF_8));
    }
}
