/*
 * Gives every radio screen one creation sequence. The subclass builds its content first. The
 * support action bar is then hidden or shown, and the Up arrow is set. After creation, the theme's
 * primary colour goes to the subclass and a deferred hook runs. Up either finishes a detail
 * screen, or starts the first listed parent class that exists in the app and then finishes.
 */
package com.lanrivel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the radio screens: sets the screen's content, keeps the theme's action bar, hands the
 * action bar colour to the screen once its controls exist, and handles Up.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Subclasses inflate their layout here. onCreate calls it before reading the action bar, so a
     * toolbar set up by the layout is the one configured.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    protected abstract boolean isParentReachable();

    /**
     * Fully qualified class names, tried in order by Up and by ParentResolver; the first one that
     * loads is used.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // The Up arrow follows isParentReachable even when the bar is hidden.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Runs after the screen's onCreate has inflated its controls: the action bar colour, or
        // -1 when the theme sets none; -1 as the text colour means the screen's own toolbar theme.
        TypedValue value = new TypedValue();
        // References are followed, then the type must lie in the colour int range, so an unset
        // attribute or one pointing at a drawable gives no colour. When it passes, value.data
        // holds the ARGB colour.
        boolean hasColor = getTheme().resolveAttribute(R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
        onToolbarSwatchReady(hasColor ? value.data : -1, -1);
        // Posting moves onDelayedAdLoad to a later pass of the main loop instead of running it
        // inside onPostCreate.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        });
    }

    public void onDelayedAdLoad()
    {
    }

    protected void setToolbarTitle(int titleResId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        return(super.onCreateOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() != android.R.id.home) {
            return(super.onOptionsItemSelected(item));
        }
        // Detail screens only finish, going back to the screen under them.
        if (!isDetailActivity()) {
            // Example: with names {A, B} where A is not in the app, A is skipped and B is started.
            // CLEAR_TOP reuses a B already on the stack and removes the screens above it.
            for (String name : getParentClassNamesArray()) {
                try {
                    Intent intent = new Intent(this, Class.forName(name));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                } catch (ClassNotFoundException e) {
                    // Not in this app: try the next name.
                }
            }
        }
        // Every Up consumes the event and closes this screen, even when no parent name resolved.
        finish();
        return(true);
    }

    /** Tells whether a parent screen named by the activity is present in the app. */
    public static class ParentResolver
    {
        public ParentResolver()
        {
        }

        public boolean isReachable(AndromoActivity activity, String style)
        {
            // An empty array, or one where no name loads, gives false.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(name);
                    return(true);
                } catch (ClassNotFoundException e) {
                    // Not in this app: try the next name.
                }
            }
            return(false);
        }
    }
}
