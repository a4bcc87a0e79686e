/*
 * Checkbox preference whose title can wrap over several lines. After the standard binding, it
 * turns off single-line mode on the title TextView, and it leaves the layout unchanged when that
 * view is missing.
 */
package com.ixlerel.dev9333.app1051329;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {
    
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Looks up the platform title id in the bound layout; a custom layout without that id is
        // skipped by the null check.
        TextView tv = (TextView) holder.findViewById(android.R.id.title);
        if (tv != null)
            tv.setSingleLine(false);
    }
}
