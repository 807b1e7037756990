/*
 * Builds the home screen from activity_main and wires its buttons. The search button sends the
 * typed text to SearchActivity, and four other buttons each open a fixed screen through opens. The
 * options menu is inflated from the search menu resource, and every selection goes to
 * AppMenus.showMenu, whose answer decides whether it counts as handled.
 */
package com.solbero.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.solbero.app.util.AppMenus;

/**
 * The home screen: a route search, and the app's other screens.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.searchBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                // The text is read when the button is clicked, not when the listener is set, so
                // the query is whatever is typed at that moment; the type extra is always
                // "anything".
                intent.putExtra("query", ((EditText) findViewById(R.id.searchText)).getText().toString());
                intent.putExtra("type", "anything");
                startActivity(intent);
            }
        });
        opens(R.id.nearMeBtn, SNRActivity.class);
        opens(R.id.nearPointBtn, ManuallySNRActivity.class);
        opens(R.id.chatBtn, ChatActivity.class);
        opens(R.id.forumBtn, DisqusActivity.class);
    }

    private void opens(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return AppMenus.showMenu(item, this);
    }
}
