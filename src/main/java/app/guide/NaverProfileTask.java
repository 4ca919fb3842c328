/*
 * Requests the logged-in user's Naver profile as XML off the main thread. Back on the main thread
 * it extracts enc_id and the lower bound of the age range, then continues or ends the student
 * payment flow. Everything it touches, the login, activity, button, dialog and
 * StudentPaymentDialogs, is reached through the handler it was built with.
 */
package app.guide;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import selrobex.SystemUtils;

class NaverProfileTask extends AsyncTask<Void, Void, String> {
    final NaverLoginHandler handler;

    NaverProfileTask(NaverLoginHandler handler) {
        this.handler = handler;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Runs on a background thread because the API request goes over the network. An empty or
        // null response is handled in onPostExecute.
        String at = this.handler.login.getAccessToken(this.handler.dialogs.activity);
        return this.handler.login.requestApi(
                handler.dialogs.activity, at,"https://openapi.naver.com/v1/nid/getUserProfile.xml");
    }

    @Override
    protected void onPostExecute(String content) {
        String enc_id = null;
        int age = -1;

        if (!TextUtils.isEmpty(content)) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new ByteArrayInputStream(content.getBytes()), null);

                int eventType = xpp.getEventType();
                // Holds the latest text node, so each end tag can be paired with the text it
                // enclosed.
                String currentText = "";
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String currentTag = xpp.getName();
                    switch (eventType) {
                        case XmlPullParser.TEXT:
                            currentText = xpp.getText();
                            break;
                        case XmlPullParser.END_TAG:
                            if (!TextUtils.isEmpty(currentText)) {
                                if (currentTag.equals("enc_id")) {
                                    enc_id = currentText;
                                }

                                if (currentTag.equals("age")) {
                                    // Keeps only the lower bound of a range, so "10-19" gives 10.
                                    // A value without exactly one dash leaves age at -1.
                                    String tokens[] = currentText.split("-");
                                    if (tokens != null) {
                                        if (tokens.length == 2) {
                                            age = Integer.parseInt(tokens[0]);
                                        }
                                    }
                                }
                            }
                            break;
                    }
                    eventType = xpp.next();
                }
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
        }

        // age stays -1 when the content is empty, the XML fails to parse or no usable age tag
        // appears. The button is re-enabled so the user can log in again.
        if (age == -1) {
            handler.button.setEnabled(true);
            SystemUtils.showToast("네이버 데이터 로드 실패", this.handler.dialogs.activity);
        } else if (age > 19) {
            SystemUtils.showToast("청소년(21세 미만)만을 위한 결제 방법입니다.",
                    handler.dialogs.activity);
            handler.dialog.dismiss();
            handler.dialogs.purchaser.release();
        } else {
            // Stores the provider and encoded id for the later purchase call, then shows the
            // payment confirmation.
            handler.dialogs.provider = handler.dialogs.naverProvider;
            handler.dialogs.userId = enc_id;
            handler.dialog.dismiss();
            this.handler.dialogs.showPaymentConfirm("네이버를");
        }
    }
}
