/*
 * Runs three independent checks: FileAssetProvider serving a bundled asset through a content URI
 * (MIME type, openable columns, file descriptor) and refusing a missing one,
 * ColumnGridLayoutManager picking its span count from the RecyclerView's width when attached, and
 * CustomCheckboxPreference lifting its title's single-line limit when bound.
 */
package com.ixlerel.dev9333.app1051329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    private static final String AUTHORITY = "com.ixlerel.dev9333.app1051329.provider.FileAssetProvider";
    private static final String PHOTO = "Photogallery_1607056160_8bc79883c4/gallery_1/photo_1.jpg";

    @Test
    public void fileAssetProviderAnswersForAnAssetAndRefusesAMissingOne() throws Exception {
        Robolectric.setupContentProvider(FileAssetProvider.class, AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + PHOTO);
        // The length is read straight from the AssetManager, so the provider's size and descriptor
        // are compared with the real asset.
        long size = RuntimeEnvironment.getApplication().getAssets().openFd(PHOTO).getLength();

        assertEquals("image/jpeg", resolver.getType(uri));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("photo_1.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(size, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r")) {
            assertEquals(size, fd.getLength());
        }

        Uri missing = Uri.parse("content://" + AUTHORITY + "/none.jpg");
        try (Cursor cursor = resolver.query(missing, null, null, null, null)) {
            // For a missing asset the cursor has no SIZE column, so getColumnIndex returns -1.
            assertEquals(-1, cursor.getColumnIndex(OpenableColumns.SIZE));
        }
        try {
            resolver.openAssetFileDescriptor(missing, "r");
            fail();
        } catch (FileNotFoundException e) {
            // The exception's message is the string resource formatted with the missing URI.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_open_file, missing),
                    e.getMessage());
        }
    }

    @Test
    public void columnGridFitsItsColumnsToTheWidth() {
        // The default grid width of 600 px over a base of 3 aims at 200 px a column.
        assertEquals(5, spanCountAtWidth(1000));
        // At 600 px, 600 / 200 gives exactly the base of 3, and at 300 px the count stays at 3
        // instead of dropping below the base.
        assertEquals(3, spanCountAtWidth(600));
        assertEquals(3, spanCountAtWidth(300));
        // At 5000 px the expected count is 11, fewer than 5000 / 200.
        assertEquals(11, spanCountAtWidth(5000));
        // Before layout the base stays.
        assertEquals(3, spanCountAtWidth(0));

        // Detached and attached again at another width, it counts from its base again.
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 1000, 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 3);
        manager.onAttachedToWindow(view);
        // Detached with no recycler passed.
        manager.onDetachedFromWindow(view, null);
        view.layout(0, 0, 600, 100);
        manager.onAttachedToWindow(view);
        // 600 px gives 3 again, so the 5 from the first attach at 1000 px was not kept as the new
        // base.
        assertEquals(3, manager.getSpanCount());
    }

    private int spanCountAtWidth(int width) {
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());
        // The width is set before attaching, since the span count is computed when the manager is
        // attached.
        view.layout(0, 0, width, 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 3);
        manager.onAttachedToWindow(view);
        return manager.getSpanCount();
    }

    @Test
    public void customCheckboxPreferenceLetsItsTitleWrap() {
        FrameLayout item = new FrameLayout(RuntimeEnvironment.getApplication());
        TextView title = new TextView(item.getContext());
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        item.addView(title);
        // A plain view goes in at index 0 ahead of the title, so binding must find the title by
        // android.R.id.title and not by position.
        item.addView(new View(item.getContext()), 0);
        new CustomCheckboxPreference(item.getContext())
                .onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        // The title was set single-line before binding; afterwards its max lines is no longer 1.
        assertFalse(title.getMaxLines() == 1);
    }
}
