/*
 * In this stub the slides advance only through the Next button, each replacing the last in one
 * container, unlike AppIntro, whose ViewPager also lets the user swipe between slides and back.
 */
package com.github.appintro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AppIntro library (no registry serves it): an activity that shows the added
 * slides one at a time, with Skip, Next and Done buttons built in code, and hands the current
 * slide to onSkipPressed and onDonePressed.
 */
public abstract class AppIntro extends AppCompatActivity {
    // A fixed framework id, so slides restored after a recreation find their container.
    private static final int CONTAINER = android.R.id.tabcontent;
    private final List<Fragment> slides = new ArrayList<>();
    private int current;
    private Button next;
    private TextView dots;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER);
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(button("Skip", v -> onSkipPressed(currentSlide())));
        dots = new TextView(this);
        dots.setGravity(Gravity.CENTER);
        bar.addView(dots, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(next = button("Next", v -> {
            if (current < slides.size() - 1) show(current + 1);
            else onDonePressed(currentSlide());
        }));
        root.addView(bar);
        setContentView(root);
    }

    private Button button(String text, View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(listener);
        return b;
    }

    private Fragment currentSlide() {
        return slides.isEmpty() ? null : slides.get(current);
    }

    private void show(int index) {
        current = index;
        getSupportFragmentManager().beginTransaction().replace(CONTAINER, slides.get(index)).commit();
        update();
    }

    private void update() {
        next.setText(current == slides.size() - 1 ? "Done" : "Next");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < slides.size(); i++) s.append(i == current ? " \u25CF" : " \u25CB");
        dots.setText(s.toString().trim());
    }

    protected void addSlide(Fragment fragment) {
        slides.add(fragment);
        if (slides.size() == 1) show(0);
        else update();
    }

    protected void showStatusBar(boolean show) {
        if (show) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void onSkipPressed(Fragment currentFragment) {}

    protected void onDonePressed(Fragment currentFragment) {}
}
