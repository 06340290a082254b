/*
 * Shows one FAQ question and its answer. start() copies the item's question and answer into extras
 * under "question_key" and "answer_key", and onCreate reads them back into two text views.
 */
package net.jalrono.help.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import net.jalrono.R;
import net.jalrono.base.activities.BaseToolbarActivity;
import net.jalrono.help.models.FaqItem;

public class FaqAnswerActivity extends BaseToolbarActivity {

    public static void start(final Context context, final FaqItem item) {
        Intent intent = new Intent(context, FaqAnswerActivity.class);
        intent.putExtra("question_key", item.question);
        intent.putExtra("answer_key", item.answer);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_answer);

        // Expects an intent built by start(). Any other launcher must supply both extras, because
        // getExtras() is used here without a null check.
        Bundle bundle = getIntent().getExtras();
        TextView questionTextView = findViewById(R.id.questionTextView);
        questionTextView.setText(bundle.getString("question_key"));
        TextView answerTextView = findViewById(R.id.answerTextView);
        answerTextView.setText(bundle.getString("answer_key"));
    }

}
