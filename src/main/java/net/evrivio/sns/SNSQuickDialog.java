/*
 * Bottom-anchored dialog that shows the registered sharing platforms in a grid and publishes a
 * prepared feed to the one the user taps. show inflates the layout, fills the grid from
 * SNS.getPlatforms and clears the stored pick. A tap stores the chosen type, dismisses the dialog
 * and calls that platform's four-argument publish. The cancel button, back press or an outside
 * touch end in onDismiss, which reports RESULT_CANCELED when no pick was stored. The stored type
 * stays readable afterwards through getSNSType, which SNS uses to route activity results.
 */
package net.evrivio.sns;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * SNS Quick Share Dialog
 */
public class SNSQuickDialog extends AlertDialog
        implements
        AdapterView.OnItemClickListener,
        View.OnClickListener,
        DialogInterface.OnDismissListener
{

    private GridView platforms;
    private Button cancel;

    /**
     * The adapter holds this same list, so clearing and refilling it in show updates the grid.
     */
    private List<SNSType> items = new ArrayList<SNSType>();
    /**
     * Holds the platform picked during this showing, or null; null at dismissal means the share
     * was cancelled.
     */
    private SNSType snsType;

    private SNSFeed snsFeed;
    private SNSCallback snsCallback;

    private PlatformAdapter adapter;

    /**
     * Protected, so SNS.openQuick in the same package builds it; the feed and callback are kept
     * for publishing and for the cancel report.
     */
    protected SNSQuickDialog(Context context ,SNSFeed snsFeed,SNSCallback snsCallback) {
        super(context);
        this.snsFeed = snsFeed;
        this.snsCallback = snsCallback;
    }

    @Override
    public void show() {
        // Content is set after super.show because AlertDialog installs its own layout while the
        // dialog is being created, and that layout would replace one set earlier.
        super.show();
        setOnDismissListener(this);
        setContentView(R.layout.enjoy__activity_quick_share);
        platforms = (GridView) findViewById(R.id.platforms);
        cancel = (Button) findViewById(R.id.cancel);
        platforms.setVisibility(View.VISIBLE);
        platforms.setOnItemClickListener(this);
        cancel.setOnClickListener(this);
        // Refilled on every show, so platforms set up between showings appear.
        items.clear();
        items.addAll(SNS.getPlatforms());

        adapter = new PlatformAdapter(getContext(), items);

        platforms.setAdapter(adapter);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // Pins the window to the bottom of the screen and stretches it across the full width.
        attributes.gravity = Gravity.BOTTOM | Gravity.FILL_HORIZONTAL;
        getWindow().setAttributes(attributes);

        // Clears the pick from a previous showing, so a later dismissal counts as a cancel unless
        // the user taps a platform.
        snsType = null;

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // onDismiss is delivered later, from the message queue; the pick is stored first so that it
        // is not reported as a cancel and stays readable for SNS.onActivityResult.
        snsType = items.get(position);
        dismiss();
        SNSPlatform platform = SNS.get(snsType);
        // isTimeline tells a shared instance which target was tapped; for example, SNSWeChatCircle
        // gives true and SNSWeChat gives false, while both map to one object.
        platform.publish(getContext(),snsFeed,snsCallback,snsType.isTimeline());
    }

    @Override
    public void onClick(View v) {
        // onDismiss reports the cancel.
        snsType = null;
        dismiss();
    }

    public SNSType getSNSType() {
        return snsType;
    }

    /**
     * Setting a non-null type before dismissal suppresses the cancel report in onDismiss.
     */
    public void setSNSType(SNSType snsType) {
        this.snsType = snsType;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Back press, outside touch and the button end here; a dismiss after a pick is no cancel.
        if (snsType == null) {
            // Both the response and the exception are null for a cancel.
            snsCallback.done(SNS.RESULT_CANCELED,null,null);
        }
    }

    /**
     * Adapter over the shared items list; each cell shows its type's icon and name resources.
     */
    class PlatformAdapter extends BaseAdapter {

        private List<SNSType> data;
        private LayoutInflater inflater;

        public PlatformAdapter(Context context, List<SNSType> data) {
            this.data = data;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public SNSType getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item id is 0; onItemClick selects by position, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and then reused, and the ViewHolder stored in the tag avoids
            // repeated findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated with a null parent, so layout params from the row's root element are
                // not applied.
                convertView = inflater.inflate(R.layout.enjoy__activity_quick_share_platform, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.platform_icon);
                holder.name = (TextView) convertView.findViewById(R.id.platform_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.icon.setImageResource(getItem(position).getIcon());
            holder.name.setText(getItem(position).getName());
            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView name;
        }
    }
}
