/*
 * Shows an about screen with the installed package's version name and a tappable web link; the
 * action bar's up arrow closes it.
 */
package ar.com.garravex.infinito.activities.menu;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import ar.com.garravex.infinito.R;

public class AcercaDeActivity extends AppCompatActivity {

    private TextView tvVersionApp;
    private TextView tvUrlKis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView, so the layout is inflated under it.
        setTheme(R.style.AppThemeSplashConActionBar);
        setContentView(R.layout.activity_acerca_de);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tvVersionApp = (TextView) findViewById(R.id.tv_version_app);
        tvUrlKis = (TextView) findViewById(R.id.tv_url_kis);

        // If the package lookup fails, the stack trace is printed and the version label keeps its
        // layout text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            tvVersionApp.setText("Versión: " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        tvUrlKis.setText(Html.fromHtml("<a href=\"http://www.softwarehouse.example\">" + "www.softwarehouse.example" + "</a>"));
        // LinkMovementMethod makes the anchor built by Html.fromHtml respond to taps; without it
        // the link would only render.
        tvUrlKis.setMovementMethod(LinkMovementMethod.getInstance());
        tvUrlKis.setLinkTextColor(Color.WHITE);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity and consumes the event; other items get the default
        // handling.
        if (item.getItemId() == android.R.id.home){
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
