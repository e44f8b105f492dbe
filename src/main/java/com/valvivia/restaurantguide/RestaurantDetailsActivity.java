package com.valvivia.restaurantguide;

import com.valvivia.restaurantguide.Logic.MyActivity;

// TEMPORARY compile-only placeholder, replaced by issue 5
public class RestaurantDetailsActivity extends MyActivity {
	public void createFavoriteCompleted(String result) {}
	public void createFavoriteFailed() {}
	public void deleteFavoriteCompleted(String result) {}
	public void deleteFavoriteFailed() {}
	public void getFavoriteCompleted(String result) {}
	public void getFavoriteFailed() {}
	public void loadRestaurantDetailsCompleted(String result) {}
	public void loadRestaurantDetailsFailed() {}
	public void makeVoteCompleted(String result) {}
	public void makeVoteFailed() {}
	public void trackRestaurantViewsCompleted(String result) {}
	public void trackRestaurantViewsFailed() {}
	public void loadCodeGroupCompleted(boolean ok) {}
	public void loadCodeGroupFailed() {}
}
