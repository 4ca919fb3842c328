/*
 * Turns touches on the keyboard into stroke gestures for up to two pointers (ids 0 and 1) and
 * sends the chosen key codes to SoftKeyboard. onTouchEvent records each pointer's down point and
 * key in per-pointer arrays. updateMouseMove turns the drag into the direction codes strokeState1
 * and strokeState2 and redraws a popup guide of candidate labels. On release the key is sent
 * through SoftKeyboard.onKey, either at once or after a short delay through messageHandler. Some
 * keys are passed to the base view instead. setSoftKeyboard, setEmojiView, initGuidePopup and
 * initializeBackground must run before touches or setKeyboard arrive, because those paths use the
 * fields they set.
 */
package com.galreVan.galreVanKeyboard_dinki;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.guide.Profiler;
import com.galreVan.galreVanKeyboard_dinki.view.BaseKeyboard;
import com.galreVan.galreVanKeyboard_dinki.view.BaseKeyboard.Key2;
import com.galreVan.galreVanKeyboard_dinki.view.BaseKeyboardView;
import selrobex.DebugFlags;

/**
 * Stroke state is kept per pointer id in arrays of length 2. Pointer ids outside 0..1 are ignored,
 * so every index into these arrays stays in range.
 */
public class LatinKeyboardView extends BaseKeyboardView {

	public LatinKeyboardView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Converts the guide cell size from dp to px with the screen density; for example density 2
	 * gives guideKeyWidthPx 60. Screen size is kept for sizing the guide popup, and one TouchSlot
	 * is created per handled pointer id.
	 */
	public LatinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		DisplayMetrics measure = getResources().getDisplayMetrics();
		density = measure.density;
		screenWidth = measure.widthPixels;
		screenHeight = measure.heightPixels;

		guideKeyWidthPx = guideKeyWidthDp*density;
		guideKeyHeightPx = guideKeyHeightDp*density;

		for(int i = 0; i < 2; i++)
			touchSlots[i] = new TouchSlot();
	}

	/**
	 * Key found under a pointer's down point, its position in the keyboard's key list (-1 when
	 * there is none) and the down event time, which updateMouseMove uses to measure swipe speed.
	 */
	private class TouchSlot {
		public Key2 key;
		public int index;
		public long time;
	}

	/**
	 * Snapshot of a release awaiting a delayed send. time uses System.currentTimeMillis() so it can be compared with the
	 * check at 843.
	 */
	private class ReleasedTouch {
		public float downX;
		public float downY;
		public Key2 key;
		public int keyIndex;
		public int strokeState1;
		public int strokeState2;
		public long time;
	}

	/**
	 * At most two deferred releases, filled from index 0. releaseTouchAfterMSG stops at the first
	 * null, so a record in [1] is only sent when [0] is also set.
	 */
	private ReleasedTouch[] delayedReleases = new ReleasedTouch[2];
	long[] touchTimes = new long[2];

	/**
	 * Message 3 repeats the half-arrow stroke every 50 ms after a first 400 ms delay; because
	 * repeatKey always returns true it keeps going until removeMessages(3). Message 4 flushes the
	 * deferred releases 25 ms after a release.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 3:
					if (repeatKey()) {
						Message nmsg = obtainMessage(3);
						sendMessageDelayed(nmsg, 50);
					}
					break;
				case 4:
					releaseTouchAfterMSG();
					break;
			}
		}
	};

	/**
	 * Saved copy of a pointer's stroke so that onKey can be called for it later with the stroke
	 * states it had at the time it was saved.
	 */
	private class PendingStroke {
		int pointerIndex = 0;
		int strokeState1 = 0;
		int strokeState2 = 0;
		Key2 key = null;
	}

	/**
	 * repeatStroke feeds the half-arrow repeat; moaStroke holds one pointer's release that is held
	 * back until the other pointer of a pair is released.
	 */
	private PendingStroke repeatStroke = new PendingStroke();
	private PendingStroke moaStroke = new PendingStroke();

	private TouchSlot[] touchSlots = new TouchSlot[2];
	/**
	 * 0 when no sideways repeat is running; updateMouseMove sets it to 2 on a sideways stroke of a
	 * half-arrow key, and onTouchEvent sets it to 3 only while the base view handles the release.
	 */
	private int arrowState;
	/**
	 * 1 when slot 0 holds an isJaumKey key and slot 1 an isMoumKey key, 2 for the reverse, and 3
	 * or 4 once the second key of pair 1 or 2 has been released first and parked in moaStroke.
	 */
	private int moaState;
	/**
	 * Pointer id whose stroke states getStrokeState1()/getStrokeState2() report; the replay
	 * methods point it at another slot for the length of one onKey call.
	 */
	private int curTouch = 0;
	/**
	 * Pointer whose strokes the guide popup shows; releasing this pointer hides the guide.
	 */
	private int guideTouchIndex = 0;
	private float guideOffset = 0f;
	private boolean pendingFlag = false;
	private float guideKeyWidthDp = 30f;
	private float guideKeyHeightDp = 40f;
	/**
	 * Distance in px a scaled drag must pass on an axis to leave the centre; the same value sets
	 * the size of the guide cells.
	 */
	private float guideKeyWidthPx;
	private float guideKeyHeightPx;
	/**
	 * Down point per pointer in view coordinates; drags are measured from here, and the
	 * deferred-release merge may move it onto an earlier press.
	 */
	private float[] touchDownX = new float[2];
	private float[] touchDownY = new float[2];
	/**
	 * strokeState1 is the current direction: 0 centre, 1 up, 2 down, 3 left, 4 right. strokeState2
	 * is the first direction left from the centre (1-4), plus 4 (5-8) once the drag comes back
	 * within the threshold on that axis.
	 */
	private int[] strokeState1 = new int[2];
	private int[] strokeState2 = new int[2];

	/**
	 * Five guide cells: 0 centre, 1 up, 2 down, 3 left, 4 right, as placed by PopupGuide.
	 */
	private TextView[] previewViews;
	private PopupWindow guidePopup;
	private PopupWindow emojiPopup;
	private SoftKeyboard softKeyboard;
	private EmojiView emojiView;

	int screenWidth;
	int screenHeight;
	float density;

	/**
	 * Must be called before setKeyboard, onVisibilityChanged or hideEmojiWindow run, because they
	 * dereference emojiView and emojiPopup.
	 */
	public void setEmojiView(EmojiView _emojiView) {
		emojiView = _emojiView;
		emojiPopup = new PopupWindow(getContext());
	}

	/**
	 * Together with isMoumKey, decides moaState when both pointers hold keys at the same time.
	 */
	private boolean isJaumKey(int code) {
		return ((code >= 401 && code <= 408) ||
				(code >= 411 && code <= 418));
	}

	private boolean isMoumKey(int code) {
		return (code >= 501 && code <= 504);
	}

	/**
	 * Keys that take no stroke handling: their press and release are passed to the base view as a
	 * single-pointer event. These are codes -3, -2 and 10, space when space long-click is on,
	 * shift, delete, half-arrow keys and codes 970 to 990.
	 */
	private boolean isNonMultiTouchKey(Key2 key) {
		if (key.codes[0] == -3)
			return true;
		if (key.codes[0] == -2)
			return true;
		if (key.codes[0] == 10)
			return true;
		if (softKeyboard.isSpaceLongClick() && key.codes[0] == ' ')
			return true;
		if (key.codes[0] == -1) // Shift
			return true;
		if (key.codes[0] == -5) // Delete
			return true;
		if (isHalfArrowKey(key.codes[0]))
			return true;
		if (key.codes[0] >= 970 && key.codes[0] <= 990)
			return true;
		return false;
	}

	/**
	 * Looks only at the other of the two slots: true when it holds a key for which
	 * isNonMultiTouchKey is true, so a second finger is ignored while such a key is held.
	 */
	private boolean isOtherTouchNonMT(int pointerId) {
		for(int i = 0; i < 2; i++) {
			if (i == pointerId)
				continue;
			if (touchSlots[i].key == null)
				return false;
			return isNonMultiTouchKey(touchSlots[i].key);
		}
		return false;
	}

	/**
	 * Hides all five cells. The popup window itself is dismissed only on API 33 and later; on
	 * older versions it stays shown with no visible children.
	 */
	public void HideGuide() {
		for(int i = 0; i < 5; i++) {
			previewViews[i].setVisibility(View.GONE);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			guidePopup.dismiss();
	}

	private void PopupGuideKey(int keyIndex, String label, int x, int y, int width, int height, Boolean focused) {
		PopupGuideKey(keyIndex, label, x, y, width, height, focused, true);
	}

	/**
	 * Places cell keyIndex like PopupGuideKey but shows the drawable at the bottom with the
	 * neutral background and no text; a null image hides the cell.
	 */
	private void PopupGuideImageKey(int keyIndex, Drawable image, int x, int y, int width, int height, Boolean focused) {
		if (image != null) {
			int[] location = new int[2];
			getLocationOnScreen(location);

			int[] location2 = new int[2];
			guidePopup.getContentView().getLocationOnScreen(location2);

			// x and y are in this view's coordinates. Adding this view's screen origin and
			// subtracting the popup content's screen origin turns them into positions inside the
			// popup container.
			previewViews[keyIndex].setX(x + location[0] - location2[0]);
			previewViews[keyIndex].setY(y + location[1] - location2[1]);

			ViewGroup.LayoutParams lp = previewViews[keyIndex].getLayoutParams();

			// Layout params are set only when the size changed, which avoids a relayout on each
			// move.
			if (lp.width != width || lp.height != height) {
				lp.width = width;
				lp.height = height;
				previewViews[keyIndex].setLayoutParams(lp);
			}

			previewViews[keyIndex].setVisibility(View.VISIBLE);
			previewViews[keyIndex].setCompoundDrawables(null, null, null, image);
			setBackground(previewViews[keyIndex], keyBackgroundNo);
			previewViews[keyIndex].setText(null);
		}
		else {
			previewViews[keyIndex].setVisibility(View.GONE);
		}
	}

	/**
	 * Shows label in cell keyIndex at x,y with the given size, or hides the cell when label is
	 * null. focused picks the highlighted background and text colour. strokeOn false uses the
	 * plain background and a single-preview text colour that depends on the skin.
	 */
	private void PopupGuideKey(int keyIndex, String label, int x, int y, int width, int height, Boolean focused, Boolean strokeOn) {
		if (label != null) {
			int[] location = new int[2];
			getLocationOnScreen(location);

			int[] location2 = new int[2];
			guidePopup.getContentView().getLocationOnScreen(location2);

			previewViews[keyIndex].setX(x + location[0] - location2[0]);
			previewViews[keyIndex].setY(y + location[1] - location2[1]);

			ViewGroup.LayoutParams lp = previewViews[keyIndex].getLayoutParams();

			if (lp.width != width || lp.height != height) {
				lp.width = width;
				lp.height = height;
				previewViews[keyIndex].setLayoutParams(lp);
			}

			previewViews[keyIndex].setVisibility(View.VISIBLE);
			previewViews[keyIndex].setCompoundDrawables(null, null, null, null);
			if (focused) {
				if (strokeOn)
					setBackground(previewViews[keyIndex], keyBackgroundOn);
				else
					setBackground(previewViews[keyIndex], keyBackgroundNo);
				previewViews[keyIndex].setTextColor(softKeyboard.getResourceManager().getColor(R.color.focused_preview_text_color));
			}
			else {
				if (strokeOn)
					setBackground(previewViews[keyIndex], keyBackground);
				else
					setBackground(previewViews[keyIndex], keyBackgroundNo);
				previewViews[keyIndex].setTextColor(softKeyboard.getResourceManager().getColor(R.color.preview_text_color));
			}
			previewViews[keyIndex].setText(label);

			// Text size drops as the label gets longer: 1 char 30, 2-3 chars 15, 4-5 chars 13,
			// longer 9.
			if (label.length() == 1)
				previewViews[keyIndex].setTextSize(30);
			else if (label.length() < 4)
				previewViews[keyIndex].setTextSize(15);
			else if (label.length() < 6)
				previewViews[keyIndex].setTextSize(13);
			else
				previewViews[keyIndex].setTextSize(9);

			// With strokeOn false the skin-specific colour replaces the focus colour set above: a
			// resource colour for custom skins, black for the primary package, white otherwise.
			if (softKeyboard.hasCustomSkin()) {
				if (!strokeOn)
					previewViews[keyIndex].setTextColor(softKeyboard.getResourceManager().getColor(R.color.single_preview_text_color));
			}
			else {
				if (softKeyboard.isPrimaryPackage()) {
					if (!strokeOn)
						previewViews[keyIndex].setTextColor(Color.BLACK);
				}
				else {
					if (!strokeOn) {
						previewViews[keyIndex].setTextColor(Color.WHITE);
					}
				}
			}
			previewViews[keyIndex].setVisibility(VISIBLE);
		} else {
			previewViews[keyIndex].setVisibility(View.GONE);
		}
	}

	/**
	 * Draws the five-cell stroke guide for guideTouchIndex from the 9 labels SoftKeyboard has
	 * prepared for that touch. Indexes 0-4 are centre/up/down/left/right and 5-8 are the results
	 * of strokeState2 5-8.
	 */
	public void PopupGuide() {
		// 터치한 키(KEYCODE와 label 가져오려고)
		BaseKeyboard.Key2 touchedKey = softKeyboard.touchKeys[guideTouchIndex];
		if (touchedKey == null)
			return;

		// 터치한 키에 적힌 라벨 가져옴
		String[] labels = softKeyboard.touchPreviewWords[guideTouchIndex];
		if (labels == null)
			return;

		// Anything other than exactly 9 labels shows nothing, since the code below indexes up to
		// 8.
		if (labels.length != 9)
			return;

		int strokeKind = softKeyboard.touchPreviewStrokeKinds[guideTouchIndex];

		// With the preview setting off, only keys with code -2, 10 or -3 still get a guide.
		if (!softKeyboard.isPreviewOn()) {
			if ((touchedKey.codes[0] != -2) && (touchedKey.codes[0] != 10) && (touchedKey.codes[0] != -3))
				return;
		}

		// The first call only opens the full-screen popup and returns. Cell placement needs the
		// content's screen location, so the listener posts a second PopupGuide call once the
		// content is attached and then removes itself.
		if (!guidePopup.isShowing()) {
			guidePopup.setWidth(screenWidth);
			guidePopup.setHeight(screenHeight);
			guidePopup.getContentView().setVisibility(View.VISIBLE);
			guidePopup.showAtLocation(this, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
			guidePopup.setClippingEnabled(false);

			// Lay out the guide again once the popup content is attached.
			guidePopup.getContentView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View view) {
					post(new Runnable() {
						@Override
						public void run() {
							PopupGuide();
						}
					});
					view.removeOnAttachStateChangeListener(this);
				}

				@Override
				public void onViewDetachedFromWindow(View view) {}
			});
			return;
		}

		// Example: with guideKeyWidthPx 60, width is 66 and height is (int)(48*1.1) = 52; each
		// cell is drawn at 132 x 104, twice those values.
		int width = (int)(guideKeyWidthPx * 1.1f);
		int height = (int)((guideKeyWidthPx / 1.25f) * 1.1f);

		int x = (int)touchDownX[guideTouchIndex];

		// The guide sits 150 dp above the down point, which is 300 px at density 2.
		int y = (int)touchDownY[guideTouchIndex] - (int)(150 * density);


		// x is clamped so the leftmost drawn cell starts at 0 or later. With a left label that
		// cell starts at x - 3*width, otherwise the centre cell starts at x - width.
		if (labels[3] == null) {
			if( x - 1 * width < 0)
				x = 1 * width;
		} else {
			if( x - 3 * width < 0)
				x = 3 * width;
		}

		// The same clamp on the right edge: the right cell ends at x + 3*width, the centre cell at
		// x + width.
		if (labels[4] == null) {
			if( x + 1 * width > getWidth())
				x = getWidth() - 1 * width;
		} else {
			if( x + 3 * width > getWidth())
				x = getWidth() - 3 * width;
		}

		// Without a down label the whole cross moves down by one cell height so that it ends
		// nearer the finger.
		if(labels[2] == null)
			y = y + 2 * height;

		// For stroke kind 1 only the plain direction counts, so all five labels stay visible and
		// the cell matching strokeState1 is highlighted.
		if (strokeKind == 1) {

			PopupGuideKey(0, labels[0], x - 1 * width, y, width * 2, height * 2, getStrokeState1(guideTouchIndex) == 0);
			PopupGuideKey(4, labels[4], x + 1 * width, y, width * 2, height * 2, getStrokeState1(guideTouchIndex) == 4);
			PopupGuideKey(3, labels[3], x - 3 * width, y, width * 2, height * 2, getStrokeState1(guideTouchIndex) == 3);
			PopupGuideKey(1, labels[1], x-1 * width, y - 2 * height, width * 2, height * 2, getStrokeState1(guideTouchIndex) == 1);
			PopupGuideKey(2, labels[2], x-1 * width, y + 2 * height, width * 2, height * 2, getStrokeState1(guideTouchIndex) == 2);

		} else {

			// Before the drag leaves the centre, all five first-step labels are shown with the
			// centre highlighted.
			if (getStrokeState2(guideTouchIndex) == 0) {
				PopupGuideKey(0, labels[0], x-1 * width, y, width * 2, height * 2, getStrokeState2(guideTouchIndex) == 0);
				PopupGuideKey(4, labels[4], x + 1 * width, y, width * 2, height * 2, getStrokeState2(guideTouchIndex) == 4);
				PopupGuideKey(3, labels[3], x - 3 * width, y, width * 2, height * 2, getStrokeState2(guideTouchIndex) == 3);
				PopupGuideKey(1, labels[1], x - 1 * width, y - 2 *  height, width * 2, height * 2, getStrokeState2(guideTouchIndex) == 1);
				PopupGuideKey(2, labels[2], x - 1 * width, y + 2 * height, width * 2, height * 2, getStrokeState2(guideTouchIndex) == 2);
			}
			// After leaving in a direction, the centre cell shows labels[state+4], the result of
			// returning to the centre, and only the chosen direction's cell is kept. For example
			// state 1 (up) shows labels[5] in the centre and labels[1] above, highlighted.
			if ((getStrokeState2(guideTouchIndex) >= 1) && (getStrokeState2(guideTouchIndex) <= 4)) {
				PopupGuideKey(0, labels[getStrokeState2(guideTouchIndex)+4], x - 1 * width, y, width * 2, height * 2, getStrokeState2(guideTouchIndex) == 0);
				PopupGuideKey(4, getStrokeState2(guideTouchIndex) == 4 ? labels[4] : null, x + 1 * width, y, width * 2, height * 2, getStrokeState2(guideTouchIndex) == 4);
				PopupGuideKey(3, getStrokeState2(guideTouchIndex) == 3 ? labels[3] : null, x - 3 * width, y, width * 2, height * 2, getStrokeState2(guideTouchIndex) == 3);
				PopupGuideKey(1, getStrokeState2(guideTouchIndex) == 1 ? labels[1] : null, x - 1 * width, y - 2 * height, width * 2, height * 2, getStrokeState2(guideTouchIndex) == 1);
				PopupGuideKey(2, getStrokeState2(guideTouchIndex) == 2 ? labels[2] : null, x - 1 * width, y + 2 * height, width * 2, height * 2, getStrokeState2(guideTouchIndex) == 2);
			}
			// After the return (states 5-8) only the centre cell remains, highlighted, showing the
			// label that a release would now produce.
			if ((getStrokeState2(guideTouchIndex) >= 5) && (getStrokeState2(guideTouchIndex) <= 8)) {
				PopupGuideKey(0, labels[getStrokeState2(guideTouchIndex)], x-1 * width, y,
						width * 2, height * 2, true);
				PopupGuideKey(4, null, x + 1 * width, y, width * 2, height * 2, false);
				PopupGuideKey(3, null, x - 3 * width, y, width * 2, height * 2, false);
				PopupGuideKey(1, null, x - 1 * width, y - 2 * height, width * 2, height * 2, false);
				PopupGuideKey(2, null, x - 1 * width, y + 2 * height, width * 2, height * 2, false);
			}
		}
	}

	/**
	 * Draws a single preview cell above the touched key that shows the label the current stroke
	 * would produce, or the key's own icon or label when the key has no stroke labels.
	 */
	public void PopupGuide2() {
		BaseKeyboard.Key2 touchedKey = softKeyboard.touchKeys[guideTouchIndex];
		if (touchedKey == null)
			return;

		String[] labels = softKeyboard.touchPreviewWords[guideTouchIndex];
		if (labels == null)
			return;
		if (labels.length != 9)
			return;

		if (!softKeyboard.isPreviewOn()) {
			if ((touchedKey.codes[0] != -2) && (touchedKey.codes[0] != 10) && (touchedKey.codes[0] != -3))
				return;
		}

		// The key -2 shows this preview even when both the guide and the qwerty preview are off.
		if (!softKeyboard.isGuideOn() && !softKeyboard.isQwertyPreviewOn() && (touchedKey.codes[0] != -2))
			return;

		if (!guidePopup.isShowing()) {
			guidePopup.setWidth(screenWidth);
			guidePopup.setHeight(screenHeight);
			guidePopup.getContentView().setVisibility(View.VISIBLE);
			guidePopup.showAtLocation(this, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
			guidePopup.setClippingEnabled(false);

			// Lay out the guide again once the popup content is attached.
			guidePopup.getContentView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

				@Override
				public void onViewAttachedToWindow(View view) {
					post(new Runnable() {

						@Override
						public void run() {
							PopupGuide2();
						}
					});

					view.removeOnAttachStateChangeListener(this);
				}

				@Override
				public void onViewDetachedFromWindow(View view) {
				}
			});
			return;
		}

		int strokeKind = softKeyboard.touchPreviewStrokeKinds[guideTouchIndex];

		int width = (int)(guideKeyWidthPx * 1.1f);
		// Same cell width as PopupGuide but taller: with guideKeyWidthPx 60 the height is
		// (int)(48*1.4) = 67.
		int height = (int)((guideKeyWidthPx / 1.25f) * 1.4f);

		BaseKeyboard.Key2 keyCurrent = softKeyboard.touchKeys[guideTouchIndex];
		// Horizontally centred on the key, including the view's left padding, and clamped so the
		// two-width cell stays inside the view.
		int x = keyCurrent.x + keyCurrent.width/2 + getPaddingLeft();
		if( x - 1 * width < 0)
			x = 1 * width;
		if( x + 1 * width > getWidth())
			x = getWidth() - 1 * width;

		// Placed one key height plus 30 dp above the key's top edge.
		int y = softKeyboard.touchKeys[guideTouchIndex].y - softKeyboard.touchKeys[guideTouchIndex].height - (int)(30 * density);

		// A key with no stroke labels shows its icon first, else its text label, and shows nothing
		// if it has neither.
		if ((labels[0] == null) && (labels[1] == null) && (labels[2] == null) && (labels[3] == null) &&
				(labels[4] == null) && (labels[5] == null) && (labels[6] == null) && (labels[7] == null) &&
				(labels[8] == null)) {
			CharSequence label = touchedKey.label;
			if ((touchedKey.icon != null)) {
				PopupGuideImageKey(0, touchedKey.icon, x - width, y, width * 2, height * 2, false);
				return;
			} else if (label != null) {
				PopupGuideKey(0, label.toString(), x - width, y, width * 2, height * 2, false, false);
				return;
			} else {
				return;
			}
		}

		// labels is indexed directly by the stroke state. strokeState1 stays within 0-4 and
		// strokeState2 within 0-8, so both fit the 9 entries.
		if (strokeKind == 1) {
			PopupGuideKey(0, labels[getStrokeState1(guideTouchIndex)], x - width, y, width * 2, height * 2, false, false);
			return;
		}

		PopupGuideKey(0, labels[getStrokeState2(guideTouchIndex)], x - width, y, width*2, height*2, false, false);
	}

	/**
	 * The no-argument getters read the slot of curTouch, which the replay methods set before each
	 * onKey call.
	 */
	public int getStrokeState1() {
		return strokeState1[curTouch];
	}

	public int getStrokeState1(int index) {
		return strokeState1[index];
	}

	public int getStrokeState2() {
		return strokeState2[curTouch];
	}

	public int getStrokeState2(int index) {
		return strokeState2[index];
	}

	/**
	 * Linear scan of the keyboard's keys: the first key containing the point wins, and index is
	 * its position in getKeys(). With no hit, key stays null and index -1. Callers pass
	 * coordinates already shifted by the padding and 10 px upward.
	 */
	public void getPressedKey(float x, float y, TouchSlot slot, long time) {
		slot.key = null;
		slot.index = -1;
		slot.time = time;
		int index = 0;
		BaseKeyboard keyboard = getKeyboard();
		for (Key2 key : keyboard.getKeys()) {
			if (key.contains((int) x, (int) y)) {
				slot.key = key;
				slot.index = index;
				return;
			}
			index++;
		}
	}

	public SoftKeyboard getSoftKeyboard() {
		return softKeyboard;
	}

	/**
	 * Replays the recorded releases in order. Each send briefly puts the recorded stroke states
	 * into slot 0 and sets curTouch to 0, because onKey reads them through
	 * getStrokeState1/2(). The previous values are restored right after. Both records are cleared,
	 * even if only one existed.
	 */
	private void releaseTouchAfterMSG() {
		// Each record's key is sent with its own recorded stroke states, [0] first, so releases
		// reach onKey in the order they were recorded.
		for(int i = 0; i < 2; i++) {
			if (delayedReleases[i] == null)
				break;
			int oldStrokeState1 = strokeState1[0];
			int oldStrokeState2 = strokeState2[0];
			int oldCurTouch = curTouch;
			strokeState1[0] = delayedReleases[i].strokeState1;
			strokeState2[0] = delayedReleases[i].strokeState2;
			curTouch = 0;
			softKeyboard.onKey(delayedReleases[i].key.codes[0], null);
			strokeState1[0] = oldStrokeState1;
			strokeState2[0] = oldStrokeState2;
			curTouch = oldCurTouch;
		}
		// Records are dropped after sending so that a later DOWN can no longer merge with them.
		delayedReleases[0] = null;
		delayedReleases[1] = null;
	}

	/**
	 * Sends the released pointer's key at once, apart from the pairing rule, then clears that
	 * pointer's slot and SoftKeyboard's touch key for it.
	 */
	private void releaseTouch(int pointerId) {
		Key2 key = touchSlots[pointerId].key;
		if (key == null)
			return;

		key.setReleased(true);

		if (guideTouchIndex == pointerId)
			HideGuide();

		if (softKeyboard.isMultiTouch()) {
			// The key that came first in the pair (the isJaumKey key) is released first: it is
			// sent now and the pairing ends.
			if (((pointerId == 0) && (moaState == 1)) || ((pointerId == 1) && (moaState == 2))) {
				softKeyboard.onKey(softKeyboard.touchKeys[pointerId].codes[0], null);
				moaState = 0;
			} else if (((pointerId == 1) && (moaState == 1)) || ((pointerId == 0) && (moaState == 2))) {
				moaStroke.pointerIndex = pointerId;
				moaStroke.strokeState1 = strokeState1[pointerId];
				moaStroke.strokeState2 = strokeState2[pointerId];
				moaStroke.key = touchSlots[pointerId].key;
				if (moaState == 1)
					moaState = 3;
				else
					moaState = 4;
			} else if ((moaState == 3) || (moaState == 4)) {
				// Release of the remaining key of a parked pair: it is sent first and then
				// popMoaStack sends the parked one.
				softKeyboard.onKey(softKeyboard.touchKeys[pointerId].codes[0], null);
				popMoaStack();
				moaState = 0;
			} else {
				softKeyboard.onKey(softKeyboard.touchKeys[pointerId].codes[0], null);
			}
		} else {
			softKeyboard.onKey(softKeyboard.touchKeys[pointerId].codes[0], null);
		}
		// The slot is cleared after onKey, because onKey may still read this pointer's stroke
		// states and touch key.
		invalidateKey(touchSlots[pointerId].index);
		softKeyboard.clearTouchKey(pointerId);
		touchSlots[pointerId].key = null;
		touchSlots[pointerId].index = -1;
	}

	/**
	 * Same cleanup as releaseTouch, but instead of sending it stores a ReleasedTouch for
	 * releaseTouchAfterMSG. The key stored is SoftKeyboard's touchKeys entry, not the slot's key.
	 */
	private void releaseTouchBeforeMSG(int pointerId) {
		Key2 key = touchSlots[pointerId].key;
		if (key == null)
			return;

		key.setReleased(true);

		if (guideTouchIndex == pointerId)
			HideGuide();

		ReleasedTouch r = new ReleasedTouch();

		r.downX = touchDownX[pointerId];
		r.downY = touchDownY[pointerId];
		r.key = softKeyboard.touchKeys[pointerId];
		r.keyIndex = touchSlots[pointerId].index;
		r.strokeState1 = strokeState1[pointerId];
		r.strokeState2 = strokeState2[pointerId];
		r.time = System.currentTimeMillis();

		// When both records are taken, [1] is overwritten.
		if (delayedReleases[0] == null)
			delayedReleases[0] = r;
		else
			delayedReleases[1] = r;

		invalidateKey(touchSlots[pointerId].index);
		softKeyboard.clearTouchKey(pointerId);
		touchSlots[pointerId].key = null;
		touchSlots[pointerId].index = -1;
	}

	/**
	 * Calls onKey for the saved repeat stroke, with that pointer's stroke states and curTouch
	 * temporarily replaced and then restored.
	 */
	private boolean repeatKey() {
		if (repeatStroke.key != null) {
			int pointerId = repeatStroke.pointerIndex;
			int oldStrokeState1 = strokeState1[pointerId];
			int oldStrokeState2 = strokeState2[pointerId];
			int oldCurTouch = curTouch;
			strokeState1[pointerId] = repeatStroke.strokeState1;
			strokeState2[pointerId] = repeatStroke.strokeState2;
			curTouch = pointerId;
			softKeyboard.onKey(repeatStroke.key.codes[0], null);
			strokeState1[pointerId] = oldStrokeState1;
			strokeState2[pointerId] = oldStrokeState2;
			curTouch = oldCurTouch;
		}
		return true;
	}

	@SuppressLint("NewApi")
	private void setBackground(View v, Drawable d) {
		v.setBackground(d);
	}

	/**
	 * Measures the drag from the pointer's down point, scales it, and updates strokeState1/2 for
	 * that pointer. It may start or stop the half-arrow repeat and redraws the guide when a state
	 * changed.
	 */
	private void updateMouseMove(MotionEvent me, int pointerId, boolean suppressGuide, boolean adjustSpeed) {
		int pindex = me.findPointerIndex(pointerId);
		float mx = me.getX(pindex) - this.touchDownX[pointerId];
		// Vertical movement counts 1.25 times, so a vertical drag leaves the centre sooner than a
		// horizontal one of the same length.
		float my = 1.25f * (me.getY(pindex) - this.touchDownY[pointerId]);
		long fingerSwipeTime = me.getEventTime() - this.touchSlots[pointerId].time;

		// Only on release (adjustSpeed true) and for a swipe of 51-199 ms: the time is raised to
		// at least 100 ms and the drag is multiplied by 300/time. For example 150 ms doubles the
		// drag and 80 ms becomes 100 ms, which triples it.
		if (adjustSpeed && softKeyboard.isUseVelocity() && (fingerSwipeTime < 200) && (fingerSwipeTime > 50)) {
			if (fingerSwipeTime < 100)
				fingerSwipeTime = 100;

			if (fingerSwipeTime < 300) {
				float multiFactor = 300.0f / fingerSwipeTime;
				mx *= multiFactor;
				my *= multiFactor;
			}

			Log.d("LatinKeyboardView", "XXX modified " + mx + "/" + my);
		}

		// Sensitivity levels 0-6 scale the drag from 2.0 down to 0.5; level 3 and values outside
		// 0-6 leave it unchanged.
		if (softKeyboard.getXDragSensitivity() == 0) mx *= 2.0f;
		if (softKeyboard.getXDragSensitivity() == 1) mx *= 1.5f;
		if (softKeyboard.getXDragSensitivity() == 2) mx *= 1.2f;
		if (softKeyboard.getXDragSensitivity() == 3) mx *= 1.0f;
		if (softKeyboard.getXDragSensitivity() == 4) mx *= 0.85f;
		if (softKeyboard.getXDragSensitivity() == 5) mx *= 0.70f;
		if (softKeyboard.getXDragSensitivity() == 6) mx *= 0.50f;

		if (softKeyboard.getYDragSensitivity() == 0) my *= 2.0f;
		if (softKeyboard.getYDragSensitivity() == 1) my *= 1.5f;
		if (softKeyboard.getYDragSensitivity() == 2) my *= 1.2f;
		if (softKeyboard.getYDragSensitivity() == 3) my *= 1.0f;
		if (softKeyboard.getYDragSensitivity() == 4) my *= 0.85f;
		if (softKeyboard.getYDragSensitivity() == 5) my *= 0.70f;
		if (softKeyboard.getYDragSensitivity() == 6) my *= 0.50f;


		// Previous states are kept to detect a direction change for the arrow repeat and the guide
		// redraw.
		int oldStrokeState1 = strokeState1[pointerId];
		int oldStrokeState2 = strokeState2[pointerId];
		// Example with threshold 60: a drag 100 px up gives my -125, so strokeState2 becomes 1.
		// Coming back to 20 px up gives my -25, under 60, so it becomes 5. A state of 5-8 no
		// longer changes until the next down.
		if (strokeState2[pointerId] == 0) {
			if ((Math.abs(mx) < guideKeyWidthPx) && (Math.abs(my) < guideKeyWidthPx)) {
				strokeState1[pointerId] = 0;
			} else if (Math.abs(mx) > Math.abs(my)) {
				if (mx < 0f) strokeState2[pointerId] = 3;
				else strokeState2[pointerId] = 4;
			} else if (my < 0f) strokeState2[pointerId] = 1;
			else strokeState2[pointerId] = 2;
		} else if ((strokeState2[pointerId] == 1) || (strokeState2[pointerId] == 2)) {
			if (Math.abs(my) < guideKeyWidthPx) {
				strokeState2[pointerId] += 4;
			}
		} else if ((strokeState2[pointerId] == 3) || (strokeState2[pointerId] == 4)) {
			if (Math.abs(mx) < guideKeyWidthPx) {
				strokeState2[pointerId] += 4;
			}
		}
		// strokeState1 always follows the current position: centre when both axes are under the
		// threshold, otherwise the larger axis chooses the direction.
		if ((Math.abs(mx) < guideKeyWidthPx) && (Math.abs(my) < guideKeyWidthPx))
			strokeState1[pointerId] = 0;
		else if (Math.abs(mx) > Math.abs(my)) {
			if (mx < 0f) strokeState1[pointerId] = 3;
			else strokeState1[pointerId] = 4;
		} else if (my < 0f) strokeState1[pointerId] = 1;
		else strokeState1[pointerId] = 2;


		// A change into left or right on a half-arrow key sends the key once at once and schedules
		// the repeat 400 ms later.
		if (isHalfArrowKey(this.touchSlots[pointerId].key.codes[0])) {
			if ((oldStrokeState1 != strokeState1[pointerId]) && ((strokeState1[pointerId] == 3) || (strokeState1[pointerId] == 4))) {
				if (arrowState == 0)
					arrowState = 1;
				if (arrowState == 1)
					arrowState = 2;
				repeatStroke.key = this.touchSlots[pointerId].key;
				repeatStroke.pointerIndex = pointerId;
				repeatStroke.strokeState1 = strokeState1[pointerId];
				repeatStroke.strokeState2 = strokeState2[pointerId];
				repeatKey();
				// A swipe straight from one side to the other replaces the running repeat.
				messageHandler.removeMessages(3);
				Message message = messageHandler.obtainMessage(3);
				messageHandler.sendMessageDelayed(message, 400);
			}

			// Leaving the sideways directions stops the repeat.
			if ((strokeState1[pointerId] != 3) && (strokeState1[pointerId] != 4)) {
				if (arrowState != 0)
					messageHandler.removeMessages(3);
				if (arrowState == 1)
					arrowState = 2;
			}
		}

		// The guide is redrawn only when a stroke state actually changed, and never while
		// suppressGuide is set.
		if (suppressGuide) return;
		// Skipped when neither state changed, so ordinary moves inside one direction cause no
		// guide work.
		if ((oldStrokeState1 == strokeState1[pointerId]) && (oldStrokeState2 == strokeState2[pointerId])) return;
		// The single-cell preview is used when SoftKeyboard does not want the full stroke preview
		// for this pointer.
		if (!softKeyboard.shouldShowPreview(pointerId))
			PopupGuide2();
		else
			PopupGuide();
	}

	public boolean isHalfArrowKey(int code) {
		if (code == 46)
			return true;
		if (code == 409)
			return true;
		return false;
	}

	/**
	 * On a qwerty keyboard a long press on shift toggles shift and handles the press here; every
	 * other long press goes to the base view.
	 */
	@Override
	protected boolean onLongPress(Key2 key) {
		if ((key.codes[0] == -1) && softKeyboard.isQwertyKeyboard()) {
			softKeyboard.toggleShift();
			return true;
		}
		return super.onLongPress(key);
	}

	/**
	 * Wraps the touch handling in a Profiler only when a profiling or tracing flag is set; the
	 * result comes from the two-argument overload.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		if (DebugFlags.logTouchEvents)
			Log.d("LatinKeyboardView", "onTouchEvent " + me);
		Profiler profiler = null;
		if (DebugFlags.profileEnabled || DebugFlags.traceEnabled) {
			profiler = new Profiler();
			profiler.start("onTouchEvent", 50, 20, false, getContext());
		}
		boolean result = onTouchEvent(profiler, me);
		if (DebugFlags.profileEnabled || DebugFlags.traceEnabled)
			profiler.finish();
		return result;
	}


	/**
	 * Handles at most two pointers by id. Each down, move and up is routed to stroke handling, to
	 * the base view or to the deferred-release path, depending on the keyboard mode and the key.
	 */
	public boolean onTouchEvent(Profiler profiler, MotionEvent me) {
		int action = me.getAction();
		// The event's pointer is the action pointer when several are down, otherwise the first
		// pointer.
		int pointerId = me.getPointerId(0);
		// Reset for each event; only the deferred-release merge on a down sets it again.
		softKeyboard.pressFeedbackSuppressed = false;

		int actionIndex = me.getActionIndex();
		if (me.getPointerCount() > 1)
			pointerId = me.getPointerId(actionIndex);

		if (pointerId >= 2)
			return true;

		if (pointerId < 0)
			return true;

		curTouch = pointerId;

		if (profiler != null)
			profiler.recordStep("S1");
		// Preview is on for the plain path handled by the base view and turned off below for
		// stroke handling.
		setPreviewEnabled(true);

		if (profiler != null)
			profiler.recordStep("S2");

		// Outside pending-stroke mode, only keys whose touchKeyCodes value is -2, 10 or -3 get
		// stroke handling here.
		if (softKeyboard.isPlainKeyboard() && !softKeyboard.isSpecialKeysActive()) {
			int selectedKeyCode = softKeyboard.touchKeyCodes[pointerId];
			// Other keys are left to the base view, first pointer only.
			if ((selectedKeyCode != -2) && (selectedKeyCode != 10) && (selectedKeyCode != -3)) {
				if (pointerId != 0)
					return true;

				if (action != MotionEvent.ACTION_DOWN)
					return super.onTouchEvent(me);

				// Even when the base view handles the press, pointer 0's down point and key are
				// recorded and its stroke states reset, so state left from an earlier stroke is
				// not carried over.
				this.guideTouchIndex = pointerId;
				this.touchDownX[0] = me.getX();
				this.touchDownY[0] = me.getY();
				this.strokeState1[0] = 0;
				this.strokeState2[0] = 0;
				this.arrowState = 0;
				this.getPressedKey((int)this.touchDownX[pointerId] - getPaddingLeft(), (int)this.touchDownY[pointerId] - 10 - getPaddingTop(), this.touchSlots[pointerId], me.getEventTime());
				return super.onTouchEvent(me);
			}
		}

		if (profiler != null)
			profiler.recordStep("S3");

		// True on a plain keyboard with special keys active when the touched key is not -2, 10 or
		// -3; then strokes are still tracked but no guide is drawn.
		boolean suppressGuide = (softKeyboard.isPlainKeyboard() && softKeyboard.isSpecialKeysActive() && !(softKeyboard.touchKeyCodes[pointerId] == -2) && !(softKeyboard.touchKeyCodes[pointerId] == 10) && !(softKeyboard.touchKeyCodes[pointerId] == -3));

		setPreviewEnabled(false);

		if (profiler != null)
			profiler.recordStep("S4");

		switch (action) {

			case MotionEvent.ACTION_DOWN :
			case MotionEvent.ACTION_POINTER_DOWN :
			// Raw action value for a pointer-down of the pointer at index 1.
			case 261 : // pointer down of the second pointer
				// When isSingleTouch() is false only pointer 0 is handled; the same rule is
				// repeated for move and up.
				if (!softKeyboard.isSingleTouch()) {
					if (pointerId != 0)
						return true;
				}

				if (isOtherTouchNonMT(pointerId))
					return true;

				int oldGuideTouchIndex = this.guideTouchIndex;
				this.guideTouchIndex = pointerId;
				this.arrowState = 0;

				if (profiler != null)
					profiler.recordStep("S5");

				// If the action index cannot be read, the press is dropped and the previous guide
				// pointer is restored.
				try {
					this.touchDownX[pointerId] = me.getX(actionIndex);
					this.touchDownY[pointerId] = me.getY(actionIndex);
				}catch (Exception e){
					this.touchSlots[pointerId].key = null;
					this.touchSlots[pointerId].index = -1;
					this.guideTouchIndex = oldGuideTouchIndex;
					return true;
				}

				this.strokeState1[pointerId] = 0;
				this.strokeState2[pointerId] = 0;

				// A new press lands on a release still waiting to be sent when it is within 15% of
				// the view width on both axes and under 18 ms after it. Example: width 1080 gives
				// 162 px, since the int division happens before the float conversion. The press
				// then takes over the recorded down point, sets pressFeedbackSuppressed and drops
				// that record.
				if (softKeyboard.nexoneFix) {
					// Goes from [1] to [0] so that moving [1] down into [0] after a match does not
					// skip a record. Both records can match one press.
					for(int i = 1; i >= 0; i--) {
						ReleasedTouch r = this.delayedReleases[i];
						float distance = getWidth() * 15 / 100;
						if (r != null) {
							long timeDiff = System.currentTimeMillis() - r.time;
							if ((Math.abs(r.downX - this.touchDownX[pointerId]) < distance) && (Math.abs(r.downY - this.touchDownY[pointerId]) < distance) &&
									(timeDiff < 18))
							{
								this.touchDownX[pointerId] = r.downX;
								this.touchDownY[pointerId] = r.downY;
								softKeyboard.pressFeedbackSuppressed = true;
								this.delayedReleases[i] = null;
								if (i == 0) {
									this.delayedReleases[0] = this.delayedReleases[1];
									this.delayedReleases[1] = null;
								}
							}
						}
					}
				}

				if (profiler != null)
					profiler.recordStep("S6");

				// Key lookup uses the down point after any merge, so a merged press hits the same
				// key as the release it absorbed.
				this.getPressedKey((int)this.touchDownX[pointerId] - getPaddingLeft(), (int)this.touchDownY[pointerId] - 10 - getPaddingTop(), this.touchSlots[pointerId], me.getEventTime());

				if (profiler != null)
					profiler.recordStep("S7");

				// A press outside every key is ignored and leaves the slot empty.
				if (this.touchSlots[pointerId].key == null) {
					return true;
				}

				// Stroke keys: the press goes to SoftKeyboard.onPress and the key is drawn
				// pressed; the key itself is only sent on release.
				if (!isNonMultiTouchKey(this.touchSlots[pointerId].key)) {
					// Send the pending moa stroke before pressing a new key.
					popMoaStack();

					if (profiler != null)
						profiler.recordStep("S11");

					softKeyboard.onPress(this.touchSlots[pointerId].key.codes[0]);

					if (profiler != null)
						profiler.recordStep("S12-1");

					this.touchSlots[pointerId].key.press();

					if (profiler != null)
						profiler.recordStep("S12-2");

					invalidateKey(this.touchSlots[pointerId].index);

					if (profiler != null)
						profiler.recordStep("S12-3");

					// When both slots hold keys, their order decides the pairing: isJaumKey then
					// isMoumKey gives 1, the reverse gives 2, anything else clears it.
					if (softKeyboard.isMultiTouch()) {
						if ((this.touchSlots[0].key != null) && (this.touchSlots[1].key != null)) {
							if ((isJaumKey(this.touchSlots[0].key.codes[0])) && (isMoumKey(this.touchSlots[1].key.codes[0])))
								this.moaState = 1;
							else if ((isMoumKey(this.touchSlots[0].key.codes[0])) && (isJaumKey(this.touchSlots[1].key.codes[0]))) {
								this.moaState = 2;
							} else {
								this.moaState = 0;
							}
						}
					}
					if (profiler != null) {
						profiler.recordStep("S13");
					}
					return true;
				}

				// Keys for which isNonMultiTouchKey is true go to the base view as pointer 0.
				if ((pointerId == 0) || (this.touchSlots[pointerId].key == null)) {
					if (profiler != null)
						profiler.recordStep("S8");

					int otherPointerId = (pointerId+1) % 2;

					Key2 key = this.touchSlots[otherPointerId].key;
					if (key != null) {
						key.setReleased(true);
						HideGuide();
						// Any key the other pointer still holds is sent first. curTouch points at
						// that pointer during onKey so that its own stroke states are read, and is
						// flipped back afterward.
						curTouch = (curTouch+1) % 2;

						softKeyboard.onKey(softKeyboard.touchKeys[otherPointerId].codes[0], null);
						curTouch = (curTouch+1) % 2;
						invalidateKey(this.touchSlots[otherPointerId].index);

						//press개념지우기
						softKeyboard.clearTouchKey(otherPointerId);
						this.touchSlots[otherPointerId].key = null;
						this.touchSlots[otherPointerId].index = -1;
					}

					if (profiler != null)
						profiler.recordStep("S9");

					// The event is rewritten as a single-pointer ACTION_DOWN at the action
					// pointer's location before the base view sees it.
					me.setLocation(me.getX(actionIndex), me.getY(actionIndex));
					me.setAction(MotionEvent.ACTION_DOWN);

					if (profiler != null)
						profiler.recordStep("S10");

					super.onTouchEvent(me);
					return true;
				}
				// For pointer 1 on such a key the press is dropped and the guide goes back to the
				// previous pointer.
				this.touchSlots[pointerId].key = null;
				this.touchSlots[pointerId].index = -1;
				this.guideTouchIndex = oldGuideTouchIndex;
				return true;

			case MotionEvent.ACTION_MOVE : {
				// Every pointer that holds a key is updated, without the speed boost; pointers
				// whose slot is empty are skipped.
				for(int i = 0; i < me.getPointerCount(); i++) {
					int newPointerId = me.getPointerId(i);
					if (!softKeyboard.isSingleTouch()) {
						if (newPointerId != 0)
							return true;
					}

					if (newPointerId > 1) {
						return true;
					}
					if (this.touchSlots[newPointerId].key == null) {
						continue;
					}
					updateMouseMove(me, newPointerId, suppressGuide, false);

					if (profiler != null)
						profiler.recordStep("S14");
				}

				return true;
			}

			case MotionEvent.ACTION_UP :
			case MotionEvent.ACTION_POINTER_UP :
			// Raw action value for a pointer-up of the pointer at index 1.
			case 262 : // pointer up of the second pointer
				if (!softKeyboard.isSingleTouch()) {
					if (pointerId != 0)
						return true;
				}

				if (softKeyboard.touchKeys[pointerId] == null) {
					return true;
				}

				// Any release stops the half-arrow repeat.
				messageHandler.removeMessages(3);

				if (this.touchSlots[pointerId].key == null) {
					return true;
				}

				if (profiler != null)
					profiler.recordStep("S15");

				// Keys passed to the base view on down are also released there, as a
				// single-pointer ACTION_UP. arrowState is 3 only during that call and 0 afterward.
				if (isNonMultiTouchKey(this.touchSlots[pointerId].key)) {
					if (this.guideTouchIndex == pointerId)
						HideGuide();

					this.softKeyboard.clearTouchKey(pointerId);

					this.touchSlots[pointerId].key = null;
					this.touchSlots[pointerId].index = -1;

					me.setLocation(me.getX(actionIndex), me.getY(actionIndex));
					me.setAction(MotionEvent.ACTION_UP);

					if (this.arrowState != 0)
						this.arrowState = 3;
					super.onTouchEvent(me);
					this.arrowState = 0;

					if (profiler != null)
						profiler.recordStep("S16");
					return true;
				}

				// A final update with the speed boost decides the stroke that will be sent.
				updateMouseMove(me, pointerId, suppressGuide, true);

				if (profiler != null)
					profiler.recordStep("S17");

				// Deferred mode: the release is recorded first. If an earlier flush is still
				// pending, all records including this one are sent now in order. A new 25 ms flush
				// is then scheduled, and a nearby press within 18 ms can still absorb the records.
				if (softKeyboard.nexoneFix) {
					releaseTouchBeforeMSG(pointerId);

					if (messageHandler.hasMessages(4)) {
						messageHandler.removeMessages(4);
						releaseTouchAfterMSG();
					}

					Message message = messageHandler.obtainMessage(4);
					messageHandler.sendMessageDelayed(message, 25);
				}
				else
				{
					releaseTouch(pointerId);

					if (profiler != null)
						profiler.recordStep("S18");
				}
				return true;

			case MotionEvent.ACTION_CANCEL :
				// A cancelled gesture sends nothing. The slots are cleared, and the base view's
				// cancel runs closing(), which stops the key repeat.
				for (int i = 0; i < 2; i++) {
					softKeyboard.clearTouchKey(i);
					this.touchSlots[i].key = null;
					this.touchSlots[i].index = -1;
				}
				return super.onTouchEvent(me);

			default:
				return true;
		}
	}

	/**
	 * Must be set before any touch or keyboard change, since nearly every path reads the
	 * SoftKeyboard.
	 */
	public void setSoftKeyboard(SoftKeyboard _softKeyboard) {
		softKeyboard = _softKeyboard;
	}

	/**
	 * Each keyboard change closes the emoji popup and refreshes its columns. Custom skins then
	 * load the background, trying the "_qwerty" variant first while special keys are active and
	 * falling back to the default drawable.
	 */
	@Override
	public void setKeyboard(BaseKeyboard keyboard) {
		super.setKeyboard(keyboard);
		hideEmojiWindow();
		emojiView.updateEmojiColumns();

		if (softKeyboard.hasCustomSkin()) {
			Drawable background = null;
			if (softKeyboard.isSpecialKeysActive())
				background = softKeyboard.getResourceManager().getDrawableWithSuffix(R.drawable.keyboard_background, "_qwerty");
			if (background == null)
				background = softKeyboard.getResourceManager().getDrawable(R.drawable.keyboard_background);
			setBackgroundDrawable(background);
		}
	}

	/**
	 * Builds the guide popup: a non-touchable window whose container holds the five preview
	 * TextViews, so the guide never takes touches from the keyboard. Must run before any guide is
	 * shown or hidden.
	 */
	@SuppressLint("NewApi")
	public void initGuidePopup() {
		LayoutInflater inflate = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayout container = new FrameLayout(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.LEFT);
		container.setLayoutParams(params);

		this.guidePopup = new PopupWindow(getContext());
		this.guidePopup.setContentView(container);
		this.guidePopup.setBackgroundDrawable(null);
		this.guidePopup.setTouchable(false);
		this.guidePopup.setAttachedInDecor(false);
		this.guidePopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		this.previewViews = new TextView[5];

		// Cell order here sets the index meaning that PopupGuide uses; the 100 x 100 size is
		// replaced per cell when the guide is drawn.
		for(int i = 0; i < 5; i++) {
			this.previewViews[i] = ((TextView) inflate.inflate(R.layout.keyboard_key_preview, null));
			this.previewViews[i].setText("a");
			container.addView(previewViews[i], 100, 100);
		}
	}

	int keyFeedbackBackground;

	int keyFeedbackBackgroundOn;

	int keyFeedbackBackgroundNo;

	Drawable keyBackground;

	Drawable keyBackgroundOn;

	Drawable keyBackgroundNo;

	/**
	 * Chooses the three guide cell backgrounds (normal, highlighted, plain) from the custom skin,
	 * the primary package's skin index (index 2 or 3 use the s2 set) or the other package's set,
	 * then loads them as drawables. Must run before a guide is drawn.
	 */
	public void initializeBackground() {
		keyFeedbackBackground = 0;
		keyFeedbackBackgroundOn = 0;
		keyFeedbackBackgroundNo = 0;

		if (softKeyboard.hasCustomSkin()) {
			keyFeedbackBackground = R.drawable.keyboard_key_feedback_background;
			keyFeedbackBackgroundOn = R.drawable.keyboard_key_feedback_background_on;
			keyFeedbackBackgroundNo = R.drawable.keyboard_key_feedback_background_no;
		} else if (softKeyboard.isPrimaryPackage()) {
			keyFeedbackBackground = R.drawable.s1_keyboard_key_feedback_background;
			keyFeedbackBackgroundOn = R.drawable.s1_keyboard_key_feedback_background_on;
			keyFeedbackBackgroundNo = R.drawable.s1_keyboard_key_feedback_background_no;
			int whichTheme = softKeyboard.getSkinIndex();
			if (whichTheme == 1) {
				keyFeedbackBackground = R.drawable.s1_keyboard_key_feedback_background;
				keyFeedbackBackgroundOn = R.drawable.s1_keyboard_key_feedback_background_on;
				keyFeedbackBackgroundNo = R.drawable.s1_keyboard_key_feedback_background_no;
			} else if ((whichTheme == 2)
					|| (whichTheme == 3)) {
				keyFeedbackBackground = R.drawable.s2_keyboard_key_feedback_background;
				keyFeedbackBackgroundOn = R.drawable.s2_keyboard_key_feedback_background_on;
				keyFeedbackBackgroundNo = R.drawable.s2_keyboard_key_feedback_background_no;
			}
		} else {
			keyFeedbackBackground = R.drawable.b_keyboard_key_feedback_background;
			keyFeedbackBackgroundOn = R.drawable.b_keyboard_key_feedback_background_on;
			keyFeedbackBackgroundNo = R.drawable.b_keyboard_key_feedback_background_no;
			int whichTheme = softKeyboard.getSkinIndex();
			if ((whichTheme == 1)
					|| (whichTheme == 2)) {
				keyFeedbackBackground = R.drawable.b_keyboard_key_feedback_background;
				keyFeedbackBackgroundOn = R.drawable.b_keyboard_key_feedback_background_on;
				keyFeedbackBackgroundNo = R.drawable.b_keyboard_key_feedback_background_no;
			}
		}
		keyBackground = softKeyboard.getResourceManager().getDrawable(keyFeedbackBackground);
		keyBackgroundOn = softKeyboard.getResourceManager().getDrawable(keyFeedbackBackgroundOn);
		keyBackgroundNo = softKeyboard.getResourceManager().getDrawable(keyFeedbackBackgroundNo);
	}

	public int getCurTouch() {
		return curTouch;
	}

	public int getArrowState() {
		return arrowState;
	}

	/**
	 * Drops any parked pair release without sending it and ends the pairing.
	 */
	public void clearMoaStack() {
		moaStroke.pointerIndex = 0;
		moaStroke.strokeState1 = 0;
		moaStroke.strokeState2 = 0;
		moaStroke.key = null;
		moaState = 0;
	}

	/**
	 * Sends the parked release with its recorded stroke states, using the same temporary swap of
	 * slot states and curTouch as repeatKey, and then empties moaStroke.
	 */
	public void popMoaStack() {
		if (moaStroke.key != null) {
			int pointerId = moaStroke.pointerIndex;
			int oldStrokeState1 = strokeState1[pointerId];
			int oldStrokeState2 = strokeState2[pointerId];
			int oldCurTouch = curTouch;
			strokeState1[pointerId] = moaStroke.strokeState1;
			strokeState2[pointerId] = moaStroke.strokeState2;
			curTouch = pointerId;
			softKeyboard.onKey(moaStroke.key.codes[0], null);

			strokeState1[pointerId] = oldStrokeState1;
			strokeState2[pointerId] = oldStrokeState2;
			curTouch = oldCurTouch;
			moaStroke.pointerIndex = 0;
			moaStroke.strokeState1 = 0;
			moaStroke.strokeState2 = 0;
			moaStroke.key = null;
		}
	}

	/**
	 * The emoji popup is closed whenever this view stops being visible.
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		if (visibility != View.VISIBLE)
			hideEmojiWindow();
	}

	/**
	 * Besides the base cleanup, stops the arrow repeat, dismisses the guide window and calls
	 * setReleased(false) on every latched key.
	 */
	@Override
	public void closing() {
		super.closing();
		messageHandler.removeMessages(3);
		guidePopup.dismiss();
		BaseKeyboard keyboard = getKeyboard();
		if (keyboard != null) {
			for (Key2 key : keyboard.getKeys()) {
				if (key.latched)
					key.setReleased(false);
			}
		}
	}

	/**
	 * On the first show, the emoji view is attached and sized to this keyboard view and anchored
	 * at the bottom. When it is already showing, only its size is updated to the view's current
	 * size.
	 */
	public void showEmojiWindow() {
		if (!emojiPopup.isShowing()) {
			emojiPopup.setContentView(emojiView);
			emojiPopup.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.emoji_background));
			emojiView.setKeyboard(this, softKeyboard);
			emojiPopup.setWidth(getWidth());
			emojiPopup.setHeight(getHeight());
			emojiPopup.showAtLocation(this, Gravity.BOTTOM, 0, 0);
			emojiPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
		} else {
			emojiPopup.update(0, 0, getWidth(), getHeight());
		}
	}

	/**
	 * Also detaches the emoji view from this keyboard by passing nulls.
	 */
	public void hideEmojiWindow() {
		emojiPopup.dismiss();
		emojiView.setKeyboard(null, null);
	}
}
