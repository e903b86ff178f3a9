package com.mellania.gymtracker;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Pantalla que es mostra sobre la lock-screen quan dispara l'alarma: fons halftone,
 * pill "ALARMA · hora", cercle amb la icona que balla, títol gran i botons en bloc.
 */
public class AlarmActivity extends Activity {

    // Paleta del tema
    private static final int INK = 0xFF161616;
    private static final int PINK = 0xFFFF48B0;
    private static final int YELLOW = 0xFFFFE24A;
    private static final int PAPER = 0xFFE9DFCC;

    // Animacions infinites; s'aturen a onDestroy
    private ObjectAnimator rock;
    private ObjectAnimator hint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Encén la pantalla i surt sobre la lock-screen
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(INK);
        getWindow().setNavigationBarColor(INK);

        // Arrel: halftone ink que cobreix tota la pantalla
        FrameLayout root = new FrameLayout(this);
        root.setBackground(halftone());

        // Columna centrada amb tot el contingut
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        int pad = dp(28);
        col.setPadding(pad, pad, pad, pad);
        root.addView(col, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Botó tancar (cantonada superior dreta; atura l'alarma i tanca la pantalla)
        ImageView close = new ImageView(this);
        close.setImageResource(R.drawable.alarm_close);
        close.setContentDescription(Labels.get(this, "alarmClose", "Tancar l'alarma"));
        close.setOnClickListener(v -> {
            AlarmService.stop(this);
            finish();
        });
        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(dp(48), dp(48),
                Gravity.TOP | Gravity.END);
        closeLp.topMargin = dp(36);
        closeLp.rightMargin = dp(20);
        root.addView(close, closeLp);

        // ── Pill "ALARMA · hora" ──
        TextView pill = new TextView(this);
        pill.setText(Labels.get(this, "alarmTag", "ALARMA") + " · "
                + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
        pill.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        pill.setTextSize(14);
        pill.setLetterSpacing(0.08f);
        pill.setTextColor(INK);
        // Stroke 3dp, shadow 4dp. A radius of dp(99) exceeds half the pill's height, which gives
        // fully round ends.
        pill.setBackground(block(YELLOW, INK, 3, PINK, 4, dp(99)));
        // The extra bottom padding matches the same 4dp shadow, so the text centres on the front
        // layer.
        pill.setPadding(dp(16), dp(6), dp(16) + dp(4), dp(6) + dp(4)); // compensa l'ombra dreta
        col.addView(pill, wrap());

        // ── Cercle amb la icona que balla ──
        FrameLayout sq = new FrameLayout(this);
        sq.setBackground(oval());
        ImageView sqImg = new ImageView(this);
        sqImg.setImageResource(R.drawable.alarm_creatine);
        FrameLayout.LayoutParams sqImgLp = new FrameLayout.LayoutParams(dp(180), dp(180),
                Gravity.CENTER);
        // Same 9dp as the offset in oval(), so the image centres on the yellow front circle
        // instead of the whole box.
        sqImgLp.rightMargin = dp(9);  // deixa lloc a l'ombra
        sqImgLp.bottomMargin = dp(9);
        sq.addView(sqImg, sqImgLp);
        LinearLayout.LayoutParams sqLp = new LinearLayout.LayoutParams(dp(239), dp(239));
        sqLp.topMargin = dp(36);
        col.addView(sq, sqLp);

        // Balanceig continu del cercle
        rock = ObjectAnimator.ofFloat(sq, View.ROTATION, -7f, 5f);
        rock.setDuration(420);
        rock.setRepeatMode(ObjectAnimator.REVERSE);
        rock.setRepeatCount(ObjectAnimator.INFINITE);
        rock.setInterpolator(new AccelerateDecelerateInterpolator());
        rock.start();

        // ── Títol d'alarma ──
        TextView title = new TextView(this);
        title.setText(Labels.get(this, "alarmTitle", "CREATINA!"));
        title.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        title.setTextSize(54);
        title.setTextColor(0xFFFFFFFF);
        // A radius of 0 would remove the shadow, so a tiny radius keeps a hard-edged offset
        // shadow.
        title.setShadowLayer(0.01f, dp(5), dp(5), PINK);
        title.setRotation(-3f);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tLp = wrap();
        tLp.topMargin = dp(36);
        col.addView(title, tLp);

        // ── Subtítol ──
        TextView sub = new TextView(this);
        sub.setText(Labels.get(this, "alarmSub", "És l'hora de prendre-te-la"));
        sub.setTextSize(19);
        sub.setTextColor(PAPER);
        sub.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams sLp = wrap();
        sLp.topMargin = dp(10);
        col.addView(sub, sLp);

        // ── Botó gran de lliscar: només es confirma en arribar a l'extrem dret ──
        View swipe = swipeButton(Labels.get(this, "alarmDone", "JA ME L'HE PRESA"), () -> {
            AlarmService.stop(this);
            AlarmReceiver.markTaken(this);
            openApp();
        });
        LinearLayout.LayoutParams swLp = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(58 + 18));
        swLp.topMargin = dp(44);
        col.addView(swipe, swLp);

        // ── Botó posposar — transparent amb vora blanca ──
        TextView snooze = button(Labels.get(this, "alarmSnooze", "POSPOSAR 10 MIN"),
                0, 0xFFFFFFFF, 0xFFFFFFFF, 2, 0, 0);
        snooze.setOnClickListener(v -> {
            AlarmService.stop(this);
            AlarmReceiver.snooze(this);
            finish();
        });
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(60));
        pLp.topMargin = dp(16);
        col.addView(snooze, pLp);

        setContentView(root);
    }

    /** Mostra l'app (o la pantalla de desbloqueig i després l'app), però no el frame de l'alarma. */
    private void openApp() {
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of its task instead
        // of stacking a new one.
        final Intent show = new Intent(this, MainActivity.class);
        show.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // While locked, the app is opened only after the keyguard is dismissed. If dismissal is
        // cancelled or fails, this screen just closes; the alarm is already stopped and marked
        // taken.
        if (km != null && km.isKeyguardLocked()) {
            km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissSucceeded() {
                    startActivity(show);
                    finish();
                }

                @Override
                public void onDismissCancelled() {
                    finish();
                }

                @Override
                public void onDismissError() {
                    finish();
                }
            });
        } else {
            startActivity(show);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The infinite animations would otherwise keep running and hold this screen's views.
        rock.cancel();
        hint.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // No es pot sortir amb BACK: obliga a confirmar o a posposar
    }

    /*── Constructors de drawables ──*/

    /** Halftone ink tesel·lat sobre el fons de la pantalla. */
    private Drawable halftone() {
        // The cast needs alarm_halftone to be a bitmap resource. REPEAT tiles it over any size.
        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.alarm_halftone, getTheme());
        bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        return bd;
    }

    /** Cercle groc amb vora ink i ombra rosa desplaçada a baix a la dreta. */
    private Drawable oval() {
        GradientDrawable shadow = new GradientDrawable();
        shadow.setShape(GradientDrawable.OVAL);
        shadow.setColor(PINK);
        GradientDrawable front = new GradientDrawable();
        front.setShape(GradientDrawable.OVAL);
        front.setColor(YELLOW);
        front.setStroke(dp(4), INK);
        LayerDrawable ld = new LayerDrawable(new Drawable[] { shadow, front });
        int off = dp(9);          // mida de l'ombra
        // Both layers are the same size, so the shadow sits 9dp to the right and 9dp below the
        // front.
        ld.setLayerInset(0, off, off, 0, 0);   // ombra: desplaçada cap al sud-est
        ld.setLayerInset(1, 0, 0, off, off);   // front: desplaçat cap al nord-oest
        return ld;
    }

    /** Forma capsa amb ombra dura (estil bloc). Gruixos en dp; elevPx = 0 vol dir sense ombra. */
    private Drawable block(int fill, int stroke, int strokePx, int shadow, int elevPx, int radiusPx) {
        GradientDrawable front = new GradientDrawable();
        front.setColor(fill);
        front.setCornerRadius(radiusPx);
        front.setStroke(dp(strokePx), stroke);
        if (elevPx == 0) {
            return front;
        }
        GradientDrawable sh = new GradientDrawable();
        sh.setColor(shadow);
        sh.setCornerRadius(radiusPx);
        sh.setStroke(dp(strokePx), stroke);
        LayerDrawable ld = new LayerDrawable(new Drawable[] { sh, front });
        int off = dp(elevPx);
        ld.setLayerInset(0, off, off, 0, 0);
        ld.setLayerInset(1, 0, 0, off, off);
        return ld;
    }

    /** Botó de text estil-bloc. Reservem l'ombra com a padding dreta/baix. */
    private TextView button(String text, int fill, int textColor, int stroke, int strokePx,
            int shadow, int elevPx) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        t.setTextSize(17);
        t.setLetterSpacing(0.04f);
        t.setTextColor(textColor);
        t.setGravity(Gravity.CENTER);
        t.setBackground(block(fill, stroke, strokePx, shadow, elevPx, dp(99)));
        // The padding reserves the shadow strip so the text centres on the front layer. It is 0
        // when there is no shadow.
        t.setPadding(0, 0, dp(elevPx), dp(elevPx));
        t.setClickable(true);
        t.setFocusable(true);
        return t;
    }

    /*── Botó de lliscar ──
     *
     L'etiqueta és fixa; la rodeta segueix el dit i un farcit rosa creix pel darrere.
     Només es confirma (onConfirm) si la rodeta arriba prop de l'extrem dret. */
    private View swipeButton(String label, Runnable onConfirm) {
        final int elev = dp(6);      // gruix de l'ombra dura inferior dreta
        final int strokePx = dp(3);      // vora al voltant de la ranura
        final int cap = dp(58);      // diàmetre de la rodeta
        final int pill = dp(99);      // radi tipus pill

        // Contenidor: ombra dura groga darrere + ranura amb vora rosa
        final FrameLayout track = new FrameLayout(this);

        // Ombra dura groga fixa sota el cos.
        final View drop = new View(this);
        GradientDrawable dropD = new GradientDrawable();
        dropD.setColor(YELLOW);
        dropD.setCornerRadius(pill);
        drop.setBackground(dropD);
        FrameLayout.LayoutParams dropLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        dropLp.leftMargin = elev;
        dropLp.topMargin = elev;
        track.addView(drop, dropLp);

        // Ranura: fons fosc amb el halftone tesel·lat, retallada en forma de pill
        final int ink = Color.parseColor("#3A1A2C");
        final FrameLayout face = new FrameLayout(this);
        GradientDrawable faceBase = new GradientDrawable();
        faceBase.setColor(ink);
        BitmapDrawable grid = (BitmapDrawable) getResources().getDrawable(R.drawable.alarm_halftone, getTheme());
        grid.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        face.setBackground(new LayerDrawable(new Drawable[] { faceBase, grid }));
        // The outline radius is half the height, so the pink fill and the thumb are clipped to the
        // pill shape.
        face.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), v.getHeight() / 2f);
            }
        });
        face.setClipToOutline(true);
        FrameLayout.LayoutParams faceLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The face is inset right and bottom while the drop is inset left and top, so 6dp of
        // yellow shows at the bottom right.
        faceLp.rightMargin = elev;
        faceLp.bottomMargin = elev;
        track.addView(face, faceLp);

        // Farcit rosa que creix pel darrere de la rodeta.
        final View fill = new View(this);
        fill.setBackgroundColor(PINK);
        // Starts with zero width. syncFill is the only thing that widens it.
        face.addView(fill, new FrameLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT));

        // Etiqueta fixa amb "›››" finals en groc; el padding esquerre la centra
        // a l'àrea que queda a la dreta de la rodeta.
        final TextView labelView = new TextView(this);
        SpannableString styled = new SpannableString(label + "  ›››");
        // The span starts after the label and its two spaces, so only "›››" is yellow.
        styled.setSpan(new ForegroundColorSpan(YELLOW), label.length() + 2,
                styled.length(), 0);
        labelView.setText(styled);
        labelView.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        labelView.setTextSize(16);
        labelView.setLetterSpacing(0.04f);
        labelView.setTextColor(0xFFFFFFFF);
        labelView.setShadowLayer(0.01f, dp(2), dp(2), INK);
        labelView.setGravity(Gravity.CENTER);
        // Left padding equal to the thumb plus its margin centres the text in the area to the
        // right of the thumb.
        labelView.setPadding(cap + strokePx, 0, 0, 0);
        face.addView(labelView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Rodeta: comença a l'esquerra, centrada verticalment, separada de la vora pel gruix de la vora.
        final ImageView thumb = new ImageView(this);
        thumb.setImageResource(R.drawable.alarm_thumb);
        FrameLayout.LayoutParams capLp = new FrameLayout.LayoutParams(cap, cap,
                Gravity.CENTER_VERTICAL | Gravity.START);
        capLp.leftMargin = strokePx + dp(1);   // dp(1) és un retoc
        face.addView(thumb, capLp);

        // Vora rosa fixa dibuixada per sobre de la ranura
        View border = new View(this);
        GradientDrawable borderD = new GradientDrawable();
        borderD.setColor(0x00000000);
        borderD.setCornerRadius(pill);
        borderD.setStroke(strokePx, PINK);
        border.setBackground(borderD);
        // Reuses the face bounds. Added last so the stroke is drawn over the fill and the thumb.
        track.addView(border, faceLp);

        track.setContentDescription(label + ". " + Labels.get(this, "alarmSwipeHint", "Llisca cap a la dreta"));

        // Suggeriment: la rodeta fa un petit vaivé fins que l'usuari la toca.
        hint = ObjectAnimator.ofFloat(thumb, View.TRANSLATION_X, 0f, dp(14), 0f);
        hint.setDuration(1200);
        hint.setRepeatCount(ObjectAnimator.INFINITE);
        hint.setStartDelay(600);
        hint.start();

        // Single-element arrays let the lambdas change shared state that Java would otherwise
        // require to be effectively final.
        final float[] origX = { 0f };
        final boolean[] done = { false };
        final Runnable syncFill = () -> {
            float tx = thumb.getTranslationX();
            // The fill ends at the thumb's right edge: left margin (strokePx + dp(1)) +
            // translation + cap. At density 2 with tx 100 px that is 6 + 2 + 100 + 116 = 224 px. A
            // translation of 1 px or less hides the fill completely.
            int w = tx <= 1f ? 0 : Math.round(strokePx + tx + dp(1) + cap);
            setWidth(fill, w);
        };

        thumb.setOnTouchListener((v, e) -> {
            // Recomputed on every event because the face width is only known after layout.
            // Subtracting the left margin twice makes the thumb stop with the same gap on the
            // right as on the left.
            final float max = face.getWidth() - cap - (strokePx + dp(1)) * 2f;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    hint.cancel();
                    // Clears any offset left by the cancelled hint animation so the drag starts
                    // from rest.
                    v.setTranslationX(0f);
                    // Raw screen X is used because the view's own coordinates shift as it is
                    // translated, so dx is measured from the touch-down point.
                    origX[0] = e.getRawX();
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = Math.max(0f, Math.min(max, e.getRawX() - origX[0]));
                    v.setTranslationX(dx);
                    // The label fades from alpha 1 at rest to 0.25 at the end of the travel.
                    labelView.setAlpha(1f - 0.75f * (dx / max));
                    syncFill.run();
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The thumb must pass 82% of the travel to confirm. done is shared with the
                    // accessibility click, so onConfirm runs at most once.
                    if (v.getTranslationX() > max * 0.82f && !done[0]) {
                        done[0] = true;
                        // The thumb finishes the slide to the end and repaints the fill on each
                        // frame. onConfirm runs only when this animation ends.
                        v.animate().translationX(max).setDuration(120)
                                .setUpdateListener(a -> syncFill.run())
                                .withEndAction(onConfirm).start();
                    } else {
                        // Below the threshold, the thumb springs back and the label fades back to
                        // full opacity.
                        v.animate().translationX(0f).setDuration(220)
                                .setUpdateListener(a -> syncFill.run()).start();
                        labelView.animate().alpha(1f).setDuration(220).start();
                    }
                    return true;
            }
            return false;
        });

        // A11y: amb l'exploració tàctil, un toc a la pista compta com a confirmació.
        track.setOnClickListener(v -> {
            AccessibilityManager am =
                    (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am != null && am.isTouchExplorationEnabled() && !done[0]) {
                done[0] = true;
                onConfirm.run();
            }
        });

        return track;
    }

    private static void setWidth(View v, int w) {
        // Only requests a layout when the width really changes, avoiding a layout pass on every
        // repeated move frame.
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp.width != w) {
            lp.width = w;
            v.setLayoutParams(lp);
        }
    }

    /*── Helpers ──*/

    private LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Rounds to the nearest pixel, e.g. 58 at density 2.75 gives 159.5, which rounds to 160.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }
}
