package com.valvivia.restaurantguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvivia.restaurantguide.Logic.CodeGroup;
import com.valvivia.restaurantguide.Logic.DataServices;
import com.valvivia.restaurantguide.Logic.ImageLoader;
import com.valvivia.restaurantguide.Logic.Restaurant;

import java.text.NumberFormat;
import java.util.Set;
import java.util.TreeMap;

public class MyFavouritesActivityAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private Activity activity;

    public TreeMap<String, Restaurant> sortedRestaurantsList;
    
    private ImageLoader imageLoader; 
    private CodeGroup codeGroup;
    
    private int deleteRestaurantId;
    
    private Toast toast;

    public MyFavouritesActivityAdapter(Activity myFavouritesActivity, Restaurant[] restaurants, CodeGroup tmpCodeGroup, ProgressDialog progressDialog) {
        activity = myFavouritesActivity;

        toast = Toast.makeText(myFavouritesActivity, "", Toast.LENGTH_LONG);
        
        //Sort restuarant list
        if (restaurants != null) {
            sortedRestaurantsList = new TreeMap<String, Restaurant>();

            for (int i = 0; i < restaurants.length; i++) {
                sortedRestaurantsList.put(restaurants[i].Name + "\u0000" + restaurants[i].RestaurantId, restaurants[i]);
            }           
        }   
        
        inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        
        codeGroup = tmpCodeGroup;       
        imageLoader = new ImageLoader(activity.getApplicationContext(), 70, "THUMB", 0);
    }
    
    public void UpdateFavouriteList(Restaurant[] restaurants) {
        if (restaurants != null) {
            
            sortedRestaurantsList = new TreeMap<String, Restaurant>();

            for (int i = 0; i < restaurants.length; i++) {
                sortedRestaurantsList.put(restaurants[i].Name + "\u0000" + restaurants[i].RestaurantId, restaurants[i]);
            }
            
            notifyDataSetChanged();
            
            Set<String> keys = sortedRestaurantsList.keySet();
            if (keys.size() == 0) {
                toast.setText(activity.getString(R.string.MyFavorites_Error_NotFound));
                toast.show();
            }            
        } else {
            toast.setText(activity.getString(R.string.MyFavorites_Error_NotFound));
            toast.show();
        }
    }

    @Override
    public int getCount() {     
        
      if (sortedRestaurantsList == null) {          
          return 0;
      }    
      else {
          Set<String> keys = sortedRestaurantsList.keySet();  
          return keys.size();
      }
    }
    
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        
        if (convertView == null) {
            vi = inflater.inflate(R.layout.myfavouritesactivityitem, null);

            holder = new ViewHolder();
            holder.titletext = (TextView) vi.findViewById(R.id.titletext);
            holder.addresstext = (TextView) vi.findViewById(R.id.addresstext);               
            holder.costtext = (TextView) vi.findViewById(R.id.costtext);
            holder.cuisinetext= (TextView) vi.findViewById(R.id.cuisinetext);
            holder.deleteButton = (ImageView) vi.findViewById(R.id.deletebutton);
            holder.deleteButtonHolder = (LinearLayout) vi.findViewById(R.id.deletebuttonholder);
            holder.thumbnail = (ImageView) vi.findViewById(R.id.thumbnail);  
                   
            vi.setTag(holder);
        }
        else {
            holder = (ViewHolder) vi.getTag();
        }
        
        Set<String> keys = sortedRestaurantsList.keySet();
        
        // Format numbers..
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(1);
        nf.setMaximumFractionDigits(1);
        
        holder.titletext.setText(sortedRestaurantsList.get(keys.toArray()[position]).Name);
        holder.addresstext.setText(sortedRestaurantsList.get(keys.toArray()[position]).Street + ", " + sortedRestaurantsList.get(keys.toArray()[position]).City);
        
        holder.costtext.setText("");
        if (sortedRestaurantsList.get(keys.toArray()[position]).CostRange != null) {               
            if (sortedRestaurantsList.get(keys.toArray()[position]).CostRange.equals("COST_1")) {                   
                holder.costtext.setText("€");
            }
            else if (sortedRestaurantsList.get(keys.toArray()[position]).CostRange.equals("COST_2")) {
                holder.costtext.setText("€€");
            }
            else if (sortedRestaurantsList.get(keys.toArray()[position]).CostRange.equals("COST_3")) {                  
                holder.costtext.setText("€€€");
            }
            else if (sortedRestaurantsList.get(keys.toArray()[position]).CostRange.equals("COST_4")) {                 
                holder.costtext.setText("€€€€");
            }
            else if (sortedRestaurantsList.get(keys.toArray()[position]).CostRange.equals("COST_5")) {                  
                holder.costtext.setText("€€€€€");
            }                  
        }

        holder.thumbnail.setTag(null);
        holder.thumbnail.setImageResource(R.drawable.iconnew);
        if (sortedRestaurantsList.get(keys.toArray()[position]).Thumbnail != null) {
            holder.thumbnail.setTag(sortedRestaurantsList.get(keys.toArray()[position]).Thumbnail);
            imageLoader.DisplayImage(sortedRestaurantsList.get(keys.toArray()[position]).Thumbnail, activity, holder.thumbnail);          
        }
        
        holder.cuisinetext.setText("");
        if (sortedRestaurantsList.get(keys.toArray()[position]).Cuisines != null) {
                                            
            if (sortedRestaurantsList.get(keys.toArray()[position]).Cuisines.length > 0) {
                
                String cuisine = sortedRestaurantsList.get(keys.toArray()[position]).Cuisines[0];
                

                
                if (codeGroup.getValueForKey(cuisine, "CUISINE") != null) {                 
                    
                    cuisine = codeGroup.getValueForKey(cuisine, "CUISINE");                 
                             
                }
                
                for (int i = 1; i < sortedRestaurantsList.get(keys.toArray()[position]).Cuisines.length; i++) {                   
                    
                    cuisine += " | ";
                    
                    String tmpCuisine = sortedRestaurantsList.get(keys.toArray()[position]).Cuisines[i];
                    
                    if (codeGroup.getValueForKey(tmpCuisine, "CUISINE") != null) {                  
                        
                        tmpCuisine = codeGroup.getValueForKey(tmpCuisine, "CUISINE");
                                 
                    }
                    
                    cuisine += tmpCuisine;
                }
                 
                sortedRestaurantsList.get(keys.toArray()[position]).Cuisine = cuisine;
                
                holder.cuisinetext.setText(cuisine);
            }                    
        }
        
        
        holder.deleteButtonHolder.setOnClickListener(new imageViewClickListener(position) {

            @Override
            public void onClick(View v) {
                Set<String> keys = sortedRestaurantsList.keySet();
                
                deleteRestaurantId = sortedRestaurantsList.get(keys.toArray()[position]).RestaurantId;
                // Create the question dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.MyFavorites_Alert_ReallyDelete).replace("{RestaurantName}", sortedRestaurantsList.get(keys.toArray()[position]).Name))
                       .setPositiveButton(activity.getString(R.string.MyFavorites_Alert_ReallyDelete_Yes), dialogClickListener)
                       .setNegativeButton(activity.getString(R.string.MyFavorites_Alert_ReallyDelete_No), dialogClickListener)
                       .setTitle(activity.getString(R.string.MyFavorites_Alert_ReallyDeleteTitle))
                       .setIcon(R.drawable.iconnew)
                       .show();                             
            }                    
        });
             
        return vi;
    }
    
    public static class ViewHolder {
        public TextView titletext;
        public TextView addresstext;
        public TextView costtext;
        public TextView cuisinetext;
        public ImageView deleteButton;
        public LinearLayout deleteButtonHolder;
        public ImageView thumbnail;          
    }
    
    public void onItemClick(int position) {
        
      Intent myIntent = new Intent((MyFavouritesActivity)activity, RestaurantDetailsActivity.class);    
    
      Set<String> keys = sortedRestaurantsList.keySet();           
      myIntent.putExtra("restaurantId", "" + sortedRestaurantsList.get(keys.toArray()[position]).RestaurantId);      
      activity.startActivityForResult(myIntent, 0);                   
    }
    
    class imageViewClickListener implements View.OnClickListener
    {
        int position;
        
        public imageViewClickListener(int pos)
        {
            position = pos;
        }

        @Override
        public void onClick(View v) {
        }          
    }
    

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                
                SharedPreferences settings = activity.getSharedPreferences("Preferences", Activity.MODE_PRIVATE);
                String userId = settings.getString("userId", null);             
                ((MyFavouritesActivity)activity).dialog = ProgressDialog.show((MyFavouritesActivity)activity, activity.getString(R.string.Loader_Loading), activity.getString(R.string.Loader_PleaseWait), true);
                
                DataServices myDataServices = new DataServices();
                
                myDataServices.deleteFavorite(userId, deleteRestaurantId, "MyFavourites", activity);
                
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            }
        }
    };
    
    

}
