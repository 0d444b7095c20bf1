/*
 * Hosts a two-image upload and submit screen and hands almost all of its work to the
 * ArtificialCertificationDelegate singleton. onCreate gives the delegate the activity and intent,
 * then binds the views and passes them over. A configuration change re-inflates the layout,
 * rebinds the views and asks the delegate to re-apply its state. Image taps, submit, permission
 * results and activity results all go to the same delegate, and onDestroy unregisters from
 * ActivityUtil before notifying it.
 */
package com.privirix.qcsdk.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.privirix.qcsdk.plugin.ArtificialCertificationDelegate;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.util.ActivityUtil;

/**
 * 人工认证
 */
public class ArtificialCertificationActivity extends QCBaseActivity
{
    /**
     * Looked up anew on each findViews call and handed to the delegate.
     */
    private ImageView img1;
    private ImageView img2;
    protected View mProgressView;
    private TextView tvDesc = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qc_activity_artificial_certification);

        // Runs before findViews, so the delegate has the activity and intent before initViews
        // hands it the views.
        ArtificialCertificationDelegate.getInstance().init(this, getIntent());

        findViews();

        doLayout();

        // Paired with removeActivity in onDestroy.
        ActivityUtil.addActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Set before the layout is rebuilt, so it is already in place when initViews and reSetting
        // run below.
        ArtificialCertificationDelegate.getInstance().setIsConfigurationChanged(true);

        super.onConfigurationChanged(newConfig);

        // Re-inflating discards every old view, so findViews and doLayout must run again;
        // otherwise the fields and the delegate would keep the detached ones.
        setContentView(R.layout.qc_activity_artificial_certification);

        findViews();

        doLayout();

        ArtificialCertificationDelegate.getInstance().reSetting();
    }


    private void findViews()
    {
        mProgressView = findViewById(R.id.progress_bar);
        tvDesc = (TextView)findViewById(R.id.desc_tv);
        img1 = (ImageView)findViewById(R.id.img1);
        img2 = (ImageView)findViewById(R.id.img2);
        ArtificialCertificationDelegate.getInstance().initViews(mProgressView, img1, img2);
    }

    private void doLayout()
    {
        // The styled span runs from length-5 up to, but not including, length-1. For a
        // 20-character string that covers characters 15 to 18 and leaves the last one plain. A
        // string shorter than 5 characters makes the start negative, and setSpan then throws.
        CharSequence descText = getText(R.string.qc_desc_artificial_certification);
        SpannableString spannableString = new SpannableString(descText);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);

                ds.setColor(getResources().getColor(R.color.qc_text_hyperlink_btn));
                ds.setUnderlineText(false);
            }
        }, descText.length() - 5, descText.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvDesc.setText(spannableString);
        // Without LinkMovementMethod the TextView does not route touches to the ClickableSpan.
        tvDesc.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void onUploadImg1(View view)
    {
        // This is slot 1, and onUploadImg2 sends slot 2. The public (View) signature is the form a
        // layout onClick handler takes.
        ArtificialCertificationDelegate.getInstance().onClickUploadImg(1);
    }

    public void onUploadImg2(View view)
    {
        ArtificialCertificationDelegate.getInstance().onClickUploadImg(2);
    }

    public void onClickReSetButton(View view)
    {
        // Closes this screen through ActivityUtil instead of clearing the delegate's images.
        ActivityUtil.finishBaseActivity(this);
    }


    public void onClickSubmitButton(View view)
    {
        // The activity is registered with the dispatcher before the delegate submits.
        MsgDispatcher.getInstance().setActivity(this);

        ArtificialCertificationDelegate.getInstance().onClickSubmitButton(this);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ArtificialCertificationDelegate.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        ArtificialCertificationDelegate.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ActivityUtil.removeActivity(this);

        ArtificialCertificationDelegate.getInstance().onDestroy();
    }

}
