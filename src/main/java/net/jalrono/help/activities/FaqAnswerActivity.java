/*
 * Shows one FAQ entry. startActivity packs the item's question and answer into the intent as
 * string extras under two private keys, and onCreate reads them back into two text views.
 */
package net.jalrono.help.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import net.jalrono.R;
import net.jalrono.base.activities.BaseToolbarActivity;
import net.jalrono.help.models.FaqItem;

public class FaqAnswerActivity extends BaseToolbarActivity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_answer);

        TextView questionTextView = findViewById(R.id.questionTextView);
        // An absent extra yields null, which the view shows as empty.
        questionTextView.setText(getIntent().getStringExtra(KEY_QUESTION));

        TextView answerTextView = findViewById(R.id.answerTextView);
        answerTextView.setText(getIntent().getStringExtra(KEY_ANSWER));
    }

    /**
     * The keys are private, so this screen is meant to be opened through startActivity.
     */
    private static final String KEY_QUESTION = "question_key";
    private static final String KEY_ANSWER = "answer_key";

    public static void startActivity(final Context context, final FaqItem item) {
        final Intent intent = new Intent(context, FaqAnswerActivity.class);
        intent.putExtra(KEY_QUESTION, item.question);
        intent.putExtra(KEY_ANSWER, item.answer);
        context.startActivity(intent);
    }
}
