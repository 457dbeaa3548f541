/*
 * Poses a multiplication and closes only on the right answer. newQuestion fills the question view
 * and the three answer views and stores rightAnswer. Each answer view carries its own number as a
 * tag, so a click passes that number to onAnswer. A match dismisses the dialog and calls the
 * listener; a miss shows a toast and draws a new question, so the check repeats until it is passed
 * or the dialog is closed.
 */
package cn.talbevan.childmind.main.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.talbevan.childmind.R;
import cn.talbevan.childmind.base.controller.BaseDialog;
import cn.talbevan.childmind.model.other.ToastHelper;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;

/**
 * A parent check: a multiplication a small child can't answer, with three choices. The right
 * choice closes the dialog and calls the listener; a wrong one asks a new question.
 */
public class ParentUnlockDialog extends BaseDialog {

    public interface ParentUnlockListener {
        void onUnlocked();
    }

    private final ParentUnlockListener listener;
    private final Random random = new Random();
    private TextView questionView;
    private final TextView[] answerViews = new TextView[3];
    /**
     * Product of the current question, written by newQuestion and compared by onAnswer.
     */
    private int rightAnswer;

    public ParentUnlockDialog(Context context, ParentUnlockListener listener) {
        super(context);
        this.listener = listener;
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_parent_unlock);
        questionView = (TextView) findViewById(R.id.parent_unlock_question);
        answerViews[0] = (TextView) findViewById(R.id.parent_unlock_answer0);
        answerViews[1] = (TextView) findViewById(R.id.parent_unlock_answer1);
        answerViews[2] = (TextView) findViewById(R.id.parent_unlock_answer2);
        for (final TextView answerView : answerViews) {
            answerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the Integer that newQuestion stored. newQuestion runs at the end
                    // of onCreate, so every view has a tag before it can be clicked.
                    onAnswer((Integer) v.getTag());
                }
            });
        }
        findViewById(R.id.parent_unlock_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        newQuestion();
    }

    /**
     * a × b with a and b from 3 to 9; the wrong choices are near the right one and differ from it
     * and from each other.
     */
    void newQuestion() {
        // nextInt(7) gives 0..6, so each factor is 3..9 and rightAnswer lies between 9 and 81.
        int a = 3 + random.nextInt(7);
        int b = 3 + random.nextInt(7);
        rightAnswer = a * b;
        questionView.setText("请家长回答：" + a + " × " + b + " = ?");
        Set<Integer> wrong = new LinkedHashSet<Integer>();
        // The set drops repeats, so the loop keeps drawing until there are two different wrong
        // values.
        while (wrong.size() < 2) {
            // The offset is ±1..±9. With 3 × 3 = 9, an offset of -9 gives 0, which the test below
            // rejects, so no choice is zero or negative.
            int w = rightAnswer + (random.nextBoolean() ? 1 : -1) * (1 + random.nextInt(9));
            if (w > 0 && w != rightAnswer) {
                wrong.add(w);
            }
        }
        Iterator<Integer> wrongAnswers = wrong.iterator();
        // The right value goes to a random slot. The other two slots take the wrong values in the
        // order they were added.
        int rightIndex = random.nextInt(3);
        int[] answers = new int[3];
        for (int i = 0; i < 3; i++) {
            answers[i] = i == rightIndex ? rightAnswer : wrongAnswers.next();
        }
        for (int i = 0; i < 3; i++) {
            answerViews[i].setText(String.valueOf(answers[i]));
            answerViews[i].setTag(answers[i]);
        }
    }

    void onAnswer(int answer) {
        if (answer == rightAnswer) {
            // The dialog is dismissed before the listener runs, so the unlocked action starts with
            // the dialog already going away.
            dismiss();
            if (listener != null) {
                listener.onUnlocked();
            }
        } else {
            ToastHelper.show("回答错误，请家长再试一次");
            newQuestion();
        }
    }
}
