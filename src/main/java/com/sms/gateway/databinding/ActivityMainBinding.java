/*
 * Binds the main screen's layout to typed fields. inflate loads the activity_main layout and hands
 * its root to bind, which looks up each required child by id and builds the holder only when all
 * eight are found. Callers then use getRoot as the content view and reach the controls through the
 * public final fields, which the private constructor sets once.
 */
package com.sms.gateway.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sms.gateway.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * bind casts the root to ScrollView, so the layout's top element must be a ScrollView or a
     * ClassCastException follows.
     */
    private final ScrollView rootView;
    public final ImageButton btnCopyApiKey;
    public final ImageButton btnCopyIp;
    public final Button btnToggleServer;
    public final EditText etSchoolUrl;
    public final TextView tvApiKey;
    public final TextView tvIpAddress;
    public final TextView tvPort;
    public final TextView tvStatus;

    private ActivityMainBinding(ScrollView rootView, ImageButton btnCopyApiKey, ImageButton btnCopyIp,
            Button btnToggleServer, EditText etSchoolUrl, TextView tvApiKey, TextView tvIpAddress, TextView tvPort,
            TextView tvStatus) {
        this.rootView = rootView;
        this.btnCopyApiKey = btnCopyApiKey;
        this.btnCopyIp = btnCopyIp;
        this.btnToggleServer = btnToggleServer;
        this.etSchoolUrl = etSchoolUrl;
        this.tvApiKey = tvApiKey;
        this.tvIpAddress = tvIpAddress;
        this.tvPort = tvPort;
        this.tvStatus = tvStatus;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Passes a null parent with attach false, so the root has no parent layout params until
        // the caller adds it somewhere.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates with attach false and adds the view itself, because inflating with true would
        // return the parent rather than the layout root, and bind would then cast the wrong view.
        // With attachToParent true and a null parent, addView throws a NullPointerException.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // viewId is reassigned before each lookup, so when a lookup returns null and the nesting
        // falls through, it still holds the first missing view's id. For example, if btnCopyIp is
        // absent, viewId is R.id.btnCopyIp when the error is built.
        int viewId = R.id.btnCopyApiKey;
        ImageButton btnCopyApiKey = ViewBindings.findChildViewById(rootView, viewId);
        if (btnCopyApiKey != null) {
            viewId = R.id.btnCopyIp;
            ImageButton btnCopyIp = ViewBindings.findChildViewById(rootView, viewId);
            if (btnCopyIp != null) {
                viewId = R.id.btnToggleServer;
                Button btnToggleServer = ViewBindings.findChildViewById(rootView, viewId);
                if (btnToggleServer != null) {
                    viewId = R.id.etSchoolUrl;
                    EditText etSchoolUrl = ViewBindings.findChildViewById(rootView, viewId);
                    if (etSchoolUrl != null) {
                        viewId = R.id.tvApiKey;
                        TextView tvApiKey = ViewBindings.findChildViewById(rootView, viewId);
                        if (tvApiKey != null) {
                            viewId = R.id.tvIpAddress;
                            TextView tvIpAddress = ViewBindings.findChildViewById(rootView, viewId);
                            if (tvIpAddress != null) {
                                viewId = R.id.tvPort;
                                TextView tvPort = ViewBindings.findChildViewById(rootView, viewId);
                                if (tvPort != null) {
                                    viewId = R.id.tvStatus;
                                    TextView tvStatus = ViewBindings.findChildViewById(rootView, viewId);
                                    if (tvStatus != null) {
                                        // Reached only after all eight lookups returned non-null
                                        // views.
                                        return new ActivityMainBinding((ScrollView) rootView, btnCopyApiKey, btnCopyIp,
                                                btnToggleServer, etSchoolUrl, tvApiKey, tvIpAddress, tvPort, tvStatus);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the integer id into its package:type/entry name to make the
        // message readable.
        String missingId = rootView.getResources().getResourceName(viewId);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
