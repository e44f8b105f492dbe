/*
 * Shows the reviews belonging to the user id stored in the "Preferences" shared preferences, and
 * keeps them across configuration changes. onCreate either rebuilds the list from the array handed
 * over by the previous instance or opens a progress dialog and asks DataServices for the reviews.
 * getUserReviewsCompleted parses the JSON reply into Review objects and passes them to
 * MyReviewsActivityAdapter, and getUserReviewsFailed only closes the dialog. completedCalls is 0
 * while the request is pending and 1 once reviews exist; onRetainNonConfigurationInstance reads it
 * to choose between cancelling the dialog and returning a copy. Context menu choices and activity
 * results for photos are passed on to AddPhotoFunctions.
 */
package com.valvivia.restaurantguide;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valvivia.restaurantguide.Logic.AddPhotoFunctions;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.MyActivity;
import com.valvivia.restaurantguide.Logic.Review;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyReviewsActivity extends MyActivity
{

    /**
     * Codes compared with the requestCode received in onActivityResult; the three must stay
     * distinct for the branches there to tell them apart.
     */
    private static final int       CAMERA_PIC_REQUEST     = 1337;
    private static final int       LIBRARY_IMAGE_PICK     = 1338;
    private static final int       ADD_PHOTO_REQUEST      = 1339;

    private ListView               reviewsListView;
    private MyReviewsActivityAdapter adapter;
    /**
     * 0 while the review request is outstanding, 1 after a successful parse or a restore from a
     * retained instance.
     */
    private int                    completedCalls;
    /**
     * Created only on the fresh-load path, so it is null when the activity was restored from a
     * retained instance.
     */
    private ProgressDialog         dialog;
    private Review[]                  reviewList;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {

        // This code is handled whatever the resultCode is, while the camera and library branches
        // act only on RESULT_OK.
        if (requestCode == ADD_PHOTO_REQUEST)
        {
            AddPhotoFunctions.AddPhotoRequest(this);
        }
        else if (requestCode == CAMERA_PIC_REQUEST)
        {
            if (resultCode == RESULT_OK)
            {
                AddPhotoFunctions.CameraImageOK(data,
                                                this);
            }
        }
        else if (requestCode == LIBRARY_IMAGE_PICK)
        {
            if (resultCode == RESULT_OK)
            {
                AddPhotoFunctions.LibraryImageOK(data,
                                                 this);
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        Review[] temp = null;

        // While the fetch is still pending, the dialog is cancelled and null is returned, so the
        // recreated activity takes the else branch of onCreate and requests the reviews again.
        if (completedCalls != 1)
        {
            dialog.cancel();
        }
        else
        {
            // making a copy of the review list

            temp = new Review[reviewList.length];
            // Each Review is rebuilt through its copy constructor rather than handing over the
            // same array.
            for (int i = 0; i < reviewList.length; ++i)
            {
                temp[i] = new Review(reviewList[i]);
            }
        }

        return temp;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.myreviewsactivity);

        addAppMenu();

        reviewsListView = (ListView) this.findViewById(R.id.list);
        adapter = new MyReviewsActivityAdapter(MyReviewsActivity.this,
                                                  null);
        reviewsListView.setAdapter(adapter);
        reviewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent,
                                    final View view,
                                    final int position,
                                    final long id)
            {
                adapter.onItemClick(position);
            }
        });

        // Non-null only when the previous instance returned a Review array from
        // onRetainNonConfigurationInstance.
        final Object data = getLastNonConfigurationInstance();
        if (data != null)
        {
            // Marked complete so that a further configuration change takes the copy path and does
            // not touch dialog, which is null here.
            completedCalls = 1;

            final Review[] savedReviews = (Review[]) data;
            reviewList = new Review[savedReviews.length];

            int i = 0;
            for (final Review review : savedReviews)
            {
                reviewList[i++] = new Review(review);
            }
            adapter.UpdateReviewList(reviewList);
        }
        else
        {
            // getting user
            final SharedPreferences settings = getSharedPreferences("Preferences",
                                                                    MODE_PRIVATE);
            // Null when no id has been stored; the value is passed on unchanged.
            final String userId = settings.getString("userId",
                                                     null);

            dialog = ProgressDialog.show(this,
                                         getString(R.string.Loader_Loading),
                                         getString(R.string.Loader_PleaseWait),
                                         true);

            // The activity is passed in, and getUserReviewsCompleted and getUserReviewsFailed
            // below are the methods that close the dialog opened above.
            new DataServices().getUserReviews(userId,
                                              "MyReviews",
                                              this);

            completedCalls = 0;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu,
                                  v,
                                  menuInfo);

        // The three items share the view's id and differ only by order 0, 1 and 2, which is what
        // onContextItemSelected tests.
        menu.setHeaderTitle(R.string.Main_AddPicture_Title);
        menu.add(0,
                 v.getId(),
                 0,
                 getString(R.string.Main_AddPicture_TakePicture));
        menu.add(0,
                 v.getId(),
                 1,
                 getString(R.string.Main_AddPicture_UseLibraryPhoto));
        menu.add(0,
                 v.getId(),
                 2,
                 getString(R.string.Main_AddPicture_Cancel));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {

        boolean result = false;

        // Order 2, the cancel item, matches neither test, so false is returned for it.
        if (item.getOrder() == 0)
        {
            AddPhotoFunctions.CameraImageRequest(this);
            result = true;
        }

        if (item.getOrder() == 1)
        {
            AddPhotoFunctions.LibraryImageRequest(this);
            result = true;
        }

        return result;
    }

    public void getUserReviewsCompleted(final String responseString)
    {
        // The dialog is closed on every path; a null response closes the whole activity.
        dialog.cancel();
        if (responseString == null)
        {
            finish();
        }
        else
        {
            try
            {
                // The reply must be a JSON array of review objects. On a JSONException the trace
                // is only printed, completedCalls stays 0 and the adapter keeps its previous list.
                final JSONArray json = new JSONArray(responseString);
                reviewList = new Review[json.length()];
                for (int i = 0; i < json.length(); i++)
                {
                    final JSONObject jReview = json.getJSONObject(i);
                    final Review review = new Review();
                    review.loadReviewData(jReview,
                                          this);
                    reviewList[i] = review;
                }

                // Goes from 0 to 1 here, enabling the copy path in
                // onRetainNonConfigurationInstance.
                completedCalls++;
                adapter.UpdateReviewList(reviewList);
            }
            catch (final JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void getUserReviewsFailed()
    {
        // The activity stays open with whatever list the adapter already holds.
        dialog.cancel();
    }
}
