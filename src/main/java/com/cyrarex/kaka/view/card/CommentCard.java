/*
 * Builds a comments summary card. Under the CardView header it adds one body row showing the
 * comment count, the average score as text and as stars, and the first comment's summary. Tapping
 * that row opens the comments screen with the title, epid, score and count the card was built
 * with.
 */
package com.cyrarex.kaka.view.card;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cyrarex.kaka.CommentsActivity;
import com.cyrarex.kaka.R;
import com.cyrarex.kaka.mtop.model.CardComments;

public class CommentCard extends CardView implements View.OnClickListener
{
    private TextView mCommentMark;
    private String mEpid;
    private Context mContext;
    private CardComments mComments;
    private String mTitle;
    private RatingBar mRatingBar;
    private TextView mCommentContent;

    public CommentCard(Context context, String title, String epid, CardComments comments)
    {
        // The three-argument base constructor gives a black header title and no right icon.
        super(context, R.drawable.card_icon_comments, R.string.card_title_comments);
        mTitle = title;
        mEpid = epid;
        mContext = context;
        mComments = comments;
        View container = LayoutInflater.from(getContext())
                .inflate(R.layout.card_comment2, null);
        container.setOnClickListener(this);

        mCommentMark = (TextView) container.findViewById(R.id.card_comment_mark);

        mRatingBar = (RatingBar) container.findViewById(R.id.card_comment_ratingBar);
        TextView tvCount = (TextView) container.findViewById(R.id.tvcommentscount);
        // The comment count is put into a format string taken from resources.
        String commentCount = String.format(context.getResources().getString(R.string.card_comment_count),comments.count);
        tvCount.setText(commentCount);
        // A score of zero or less leaves the mark text and the rating bar as the layout defines
        // them.
        if(!(mComments.score <= 0.0f))
        {
            // %.1f rounds half-up, e.g. 4.25 prints as "4.3分".
            mCommentMark.setText(String.format("%.1f分", comments.score));
            mRatingBar.setRating(mComments.score);
        }

        mCommentContent = (TextView) container.findViewById(R.id.card_comment_content);
        addListItem(container);
        // The comment section is shown only when there is at least one comment, and only the first
        // comment's summary is shown.
        if(comments.commentList.size()>0) {
            container.findViewById(R.id.card_comment).setVisibility(View.VISIBLE);
            mCommentContent.setText(comments.commentList.get(0).summary);

        }
    }

    @Override
    public void onClick(View v)
    {
        // The listener is set only on the inflated row, not on the card, so taps on the header
        // start nothing.
        Intent intent = new Intent(mContext, CommentsActivity.class);
        intent.putExtra("title", mTitle);
        intent.putExtra("epid", mEpid);
        intent.putExtra("score", mComments.score);
        intent.putExtra("count", mComments.count);
        mContext.startActivity(intent);
    }
}
