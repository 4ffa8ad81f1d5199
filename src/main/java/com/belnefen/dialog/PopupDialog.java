/*
 * Shows a notice image chosen by the locale's country, opens that country's web page when the
 * image is tapped, and logs each step with FlurryAgent. The two close buttons both save the popup
 * preference as false: one also stores the date the dialog was created, and the other clears any
 * stored date. countryCode is set in onCreate and read by onClick, which only fires on views
 * created there.
 */
package com.belnefen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.belnefen.dct.R;
import com.belnefen.utils.PreferencesHelper;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 팝업 다이얼로그
 */
public final class PopupDialog extends Dialog implements View.OnClickListener {

    /**
     * Static and public. Both close handlers set it to false before saving it.
     */
    public static boolean dontShowAgain = false;

    Context context = null;
    ImageView noticeImage;

    public static String countryCode;

    /**
     * Captured once in onCreate, so the date saved on close is the date the dialog was created,
     * not the moment it closed.
     */
    Calendar calendar;
    SimpleDateFormat dateFormat;

    public PopupDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(2008);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_dialog);

        // 로케일 가져오기
        Configuration config = context.getResources().getConfiguration();
        // A country of "KR" or "JP" picks its own image and page. Every other value, including an
        // empty country, falls to the "us" variants.
        countryCode = config.locale.getCountry();

        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        calendar = Calendar.getInstance();

        noticeImage = (ImageView) findViewById(R.id.mvp_img);
        noticeImage.setOnClickListener(this);

        try {
            InputStream inputStream = null;
            if (countryCode.equals("KR")) {
                // 국가에 따라 다른 이미지 보여주기
                inputStream = context.getAssets().open("rs_notice_kr.png");
            } else if (countryCode.equals("JP")) {
                inputStream = context.getAssets().open("rs_notice_jp.png");
            } else {
                inputStream = context.getAssets().open("rs_notice_us.png");
            }

            // The stream is closed after decoding. If an asset fails to open, the IOException is
            // caught and the image view keeps whatever the layout gives it.
            Drawable image = Drawable.createFromStream(inputStream, null);
            inputStream.close();
            noticeImage.setImageDrawable(image);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Button closeButton = (Button) findViewById(R.id.mvp_close_re);
        closeButton.setOnClickListener(this);

        Button okButton = (Button) findViewById(R.id.mvp_close);
        okButton.setOnClickListener(this);

        Map<String, String> flurryParameters = new HashMap<String, String>();
        flurryParameters.put("local_popup_active", "Popup_Active");

        FlurryAgent.logEvent("local_popup_active", flurryParameters);
    }

    /**
     * Passing true logs "Popup_Re_Back" (from the mvp_close_re button) and passing false logs
     * "Popup_Dont_Back" (from mvp_close).
     */
    private static void logBackEvent(boolean dontShowAgain) {
        Map<String, String> flurryParameters = new HashMap<String, String>();
        if (dontShowAgain) {
            flurryParameters.put("local_popup_back", "Popup_Re_Back");
        } else {
            flurryParameters.put("local_popup_back", "Popup_Dont_Back");
        }
        FlurryAgent.logEvent("local_popup_back", flurryParameters);
    }

    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.mvp_img: {
                Intent intent = new Intent();

                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // FLAG_ACTIVITY_NEW_TASK is needed when startActivity is called from a Context
                // that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (countryCode.equals("KR")) {
                    intent.setData(Uri.parse("https://notice.example/kr"));
                } else if (countryCode.equals("JP")) {
                    intent.setData(Uri.parse("https://notice.example/jp"));
                } else {
                    intent.setData(Uri.parse("https://notice.example/us"));
                }
                // The dialog stays open after the page is opened.
                context.startActivity(intent);

                //Flurry.
                Map<String, String> flurryParameters = new HashMap<String, String>();

                if (countryCode.equals("KR")) {
                    flurryParameters.put("local_popup_localization", "Popup_Check_KR");
                } else if (countryCode.equals("JP")) {
                    flurryParameters.put("local_popup_localization", "Popup_Check_JP");
                } else {
                    flurryParameters.put("local_popup_localization", "Popup_Check_US");
                }
                FlurryAgent.logEvent("local_popup_localization", flurryParameters);
            }
            break;
            case R.id.mvp_close_re: {
                dontShowAgain = false;
                PreferencesHelper.saveMvpPopup(context, dontShowAgain);

                // The date is stored as a yyyy-MM-dd string in the default locale.
                PreferencesHelper.savePopupDate(context, dateFormat.format(calendar.getTime()));
                logBackEvent(true);
                dismiss();
            }
            break;
            case R.id.mvp_close: {
                dontShowAgain = false;
                PreferencesHelper.saveMvpPopup(context, dontShowAgain);

                // An existing date is overwritten with null only when one is present.
                if (PreferencesHelper.getPopupDate(context) != null) {
                    PreferencesHelper.savePopupDate(context, null);
                }
                logBackEvent(false);
                dismiss();
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Closing with the back key saves no preference and logs no back event.
        super.onBackPressed();
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The Flurry session is opened here and ended in onStop, matching the dialog's start and
        // stop.
        FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(context);
    }
}
