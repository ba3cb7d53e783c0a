/*
 * Shows the details of one item. It copies the "teeInformation" parcelable from the launching
 * intent into the arguments of a new DetailFragment, which it places in R.id.detailContainer. The
 * screen locks to portrait when the portrait_only resource is true, and its settings menu item
 * opens SettingsActivity.
 */
package net.cyraren.teenotifier.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import net.cyraren.teenotifier.R;
import net.cyraren.teenotifier.fragment.DetailFragment;

public class DetailActivity extends ActionBarActivity
{
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        if (this.getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        final DetailFragment detailFragment = new DetailFragment();
        final Bundle arguments = new Bundle();
        // getParcelableExtra returns null when the intent lacks the extra, and that null goes into
        // the fragment's arguments unchanged.
        arguments.putParcelable("teeInformation", this.getIntent().getParcelableExtra("teeInformation"));
        detailFragment.setArguments(arguments);
        final FragmentTransaction beginTransaction = this.getSupportFragmentManager().beginTransaction();
        beginTransaction.replace(R.id.detailContainer, detailFragment);
        // commit only schedules the transaction, so it runs after setContentView below has
        // inflated the layout holding detailContainer.
        beginTransaction.commit();
        this.setContentView(R.layout.activity_detail);
        this.getSupportActionBar().setTitle(this.getString(R.string.detail_title));
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.detail, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        // Only the settings item is consumed here; every other item returns the superclass result.
        if (menuItem.getItemId() == R.id.action_settings) {
            this.startActivity(new Intent(this, SettingsActivity.class));
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }
}
