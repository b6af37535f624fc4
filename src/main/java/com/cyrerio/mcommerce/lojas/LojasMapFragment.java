/*
 * Shows stores as markers on a Google map inside LojasActivity. onCreate requests the map
 * asynchronously, and onMapReady registers this fragment as the marker and info-window listener,
 * fixes the camera on a start point at zoom 14, then starts CenterMap. CenterMap waits 200 ms on a
 * background thread and, back on the UI thread, tries to recenter on the device location. It then
 * reads the store list from the activity and adds one marker per store, writing each marker's id
 * back into that store's map under "marker_id". Tapping any info window finishes the hosting
 * activity.
 */
package com.cyrerio.mcommerce.lojas;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Map;

public class LojasMapFragment extends MapFragment implements
		GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {
	// Google Map
	GoogleMap map;
	/**
	 * Store maps taken from LojasActivity in CenterMap; each needs Double "latitude" and
	 * "longitude" plus String "nome" and "endereco", and gains "marker_id" once drawn. Null until
	 * CenterMap has run.
	 */
	List<Map<String, Object>> listLojas;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onMapReady arrives later on the main thread, so map stays null until then.
		getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		map.setOnMarkerClickListener(this);
		map.setOnInfoWindowClickListener(this);

		LatLng latlng = new LatLng(-30.0271, -51.2280);

		CameraPosition cameraPosition = new CameraPosition.Builder().target(latlng)
				.zoom(14f)
				.build();

		CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
		map.moveCamera(cameraUpdate);

		// Aguarda 200 milissegundos antes de centralizar o mapa e adicionar os marcadores.
		new CenterMap().execute(); 
	}

	/**
	 * Moves the camera to the device position at the same zoom. With no location the camera stays
	 * where onMapReady put it.
	 */
	private void centerMapOnMyLocation() {
		Location location = getMyLocation();
		System.out.println("LOCATION: " + location);
		
		// Centralizar o mapa na posição atual do aparelho.
		if (location != null) {
			LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());

			CameraPosition cameraPosition = new CameraPosition.Builder().target(myLocation)
					.zoom(14f)
					.build();

			CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
			map.animateCamera(cameraUpdate);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		System.out.println("MARKER: " + marker.getTitle() + " - " + marker.getId());
		// Returning false keeps the map's default handling, which centres on the marker and opens
		// its info window.
		return false;
	}
	@Override
	public void onInfoWindowClick(Marker marker) {
		System.out.println("INFO: " + marker.getTitle() + " - " + marker.getId());
		for (Map<String, Object> mapLoja : listLojas) {
			if (marker.getId().equals(mapLoja.get("marker_id"))) {
			}
		}
		// Every info-window tap closes the hosting activity, whichever marker it belongs to.
		getActivity().finish();
	}	

	private Location getMyLocation() {
		LocationManager locservice = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		return null;
	}

	class CenterMap extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The sleep runs off the UI thread, so the map keeps drawing while it waits.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			centerMapOnMyLocation();

			// The cast requires the host to be LojasActivity; any other host throws
			// ClassCastException here.
			listLojas = ( (LojasActivity) getActivity()).getLojas();
			// A fragment restored before the stores arrive draws nothing; the one added with them does.
			if (listLojas == null) return;
			for (Map<String, Object> mapLoja : listLojas) {
				// The Double casts unbox, so a store without "latitude" or "longitude" throws
				// NullPointerException and stops the remaining markers.
				Marker marker = map.addMarker(new MarkerOptions().position(new LatLng((Double) mapLoja.get("latitude"), (Double) mapLoja.get("longitude")))
						.title((String) mapLoja.get("nome"))
						.snippet((String) mapLoja.get("endereco"))
						);		
				// Writing the id into the store map changes the activity's own list, so a marker
				// id can be traced back to its store.
				mapLoja.put("marker_id",  marker.getId());
			}
		}    	
	}
	
}
