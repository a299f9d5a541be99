// Stand-in for the image picker library's list screen (com.yuyh.library.imgsel, not served): lists
// the image files in the device's DCIM and Pictures folders, newest first; ticks up to maxNum (one
// when not multiSelect, which answers at the first tap) and returns the ticked paths as the string
// array list extra "result" with RESULT_OK; back answers RESULT_CANCELED. Views are built in code.
package com.yuyh.library.imgsel.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.yuyh.library.imgsel.config.ISListConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ISListActivity extends Activity {

    public static final String EXTRA_CONFIG = "config";
    public static final String INTENT_RESULT = "result";

    private static final String[] IMAGE_SUFFIXES = {".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp"};

    private ISListConfig config;
    private final List<File> images = new ArrayList<>();
    private final ArrayList<String> checked = new ArrayList<>();
    private ListView listView;
    private TextView btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        config = (ISListConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        if (config == null) {
            config = new ISListConfig.Builder().build();
        }
        if (config.statusBarColor != 0) {
            getWindow().setStatusBarColor(config.statusBarColor);
        }
        // In this stub, images come only from walking the DCIM and Pictures folders, so pictures
        // stored elsewhere are not listed. The library's picker instead reads every image from the
        // system media store.
        findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        images.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        setContentView(buildViews());
        updateConfirm();
    }

    private int maxNum() {
        return config.multiSelect ? Math.max(1, config.maxNum) : 1;
    }

    private void findImages(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                findImages(file);
            } else if (isImage(file.getName()) && !images.contains(file)) {
                images.add(file);
            }
        }
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String suffix : IMAGE_SUFFIXES) {
            if (lower.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private View buildViews() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(config.titleBgColor);
        root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        ImageView btnBack = new ImageView(this);
        if (config.backResId != 0) {
            btnBack.setImageResource(config.backResId);
        }
        btnBack.setPadding(dp(12), dp(12), dp(12), dp(12));
        btnBack.setOnClickListener(v -> onBackPressed());
        titleBar.addView(btnBack, new LinearLayout.LayoutParams(dp(48), dp(48)));

        TextView title = new TextView(this);
        title.setText(config.title);
        title.setTextColor(config.titleColor);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        btnConfirm = new TextView(this);
        btnConfirm.setTextColor(config.btnTextColor);
        btnConfirm.setPadding(dp(12), 0, dp(12), 0);
        btnConfirm.setOnClickListener(v -> answer());
        btnConfirm.setVisibility(config.multiSelect ? View.VISIBLE : View.GONE);
        titleBar.addView(btnConfirm);

        listView = new ListView(this);
        listView.setAdapter(new ImageAdapter());
        listView.setOnItemClickListener(this::onImageClick);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView empty = new TextView(this);
        empty.setText("没有图片");
        empty.setGravity(Gravity.CENTER);
        empty.setVisibility(View.GONE);
        root.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        listView.setEmptyView(empty);
        return root;
    }

    private void onImageClick(AdapterView<?> parent, View view, int position, long id) {
        String path = images.get(position).getAbsolutePath();
        if (!config.multiSelect) {
            checked.clear();
            checked.add(path);
            answer();
            return;
        }
        if (checked.contains(path)) {
            checked.remove(path);
        } else if (checked.size() >= maxNum()) {
            Toast.makeText(this, "最多选择" + maxNum() + "张图片", Toast.LENGTH_SHORT).show();
            return;
        } else {
            checked.add(path);
        }
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        updateConfirm();
    }

    private void updateConfirm() {
        btnConfirm.setText("确定(" + checked.size() + "/" + maxNum() + ")");
        btnConfirm.setEnabled(!checked.isEmpty());
    }

    private void answer() {
        if (checked.isEmpty()) {
            return;
        }
        Intent data = new Intent();
        data.putStringArrayListExtra(INTENT_RESULT, new ArrayList<>(checked));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public String getItem(int position) {
            return images.get(position).getAbsolutePath();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row here is a check box that shows the file name with no thumbnail. The
            // library's picker instead shows the images themselves in a grid.
            CheckBox row = convertView instanceof CheckBox ? (CheckBox) convertView : new CheckBox(ISListActivity.this);
            // The list handles the tap; the box only shows the tick.
            row.setClickable(false);
            row.setFocusable(false);
            row.setPadding(dp(8), dp(12), dp(8), dp(12));
            File file = images.get(position);
            row.setText(file.getName());
            row.setChecked(checked.contains(file.getAbsolutePath()));
            return row;
        }
    }
}
