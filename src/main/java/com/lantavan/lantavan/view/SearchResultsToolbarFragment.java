/*
 * Drives a toolbar drop-down that filters results by four transport modes, numbered 1 train, 2
 * bus, 3 plane and 4 car. onCreateView binds the views, colors the quarter shapes, closes the box
 * and installs the click handlers. The open button animates the box in over a darkening overlay,
 * and a tap on the overlay or on the validate button animates it out and hides it after a delay.
 * The four mode handlers share the active flags, nbTransportsActive and
 * mAllTransportsActiveButWhite, restyle buttons through setTransportToActivedColor and
 * setTransportToDisabledColor, and report each change to the host activity, which onAttach
 * requires to implement OnToolbarFragmentInteractionListener. A first-use tutorial overlay is
 * shown or dismissed according to a shared preference.
 */
package com.lantavan.lantavan.view;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lantavan.gopili.R;
import com.lantavan.lantavan.LantavanApplication;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

/**
 * Ce fragment contient tous les listeners nécessaires à la liste déroulante contenant les filtres
 */
public class SearchResultsToolbarFragment extends Fragment {
	//	Toolbar appearance
	public OnToolbarFragmentInteractionListener mListener;

	/**
	 * Root layout that carries the dark overlay background while the box is open and, only then, a
	 * click handler that closes the box.
	 */
	public FrameLayout mMainLayout;

	/**
	 * Button that toggles the filters box; its handler is set in onCreateView.
	 */
	public RelativeLayout mButtonOpenFilters;

	/**
	 * Colored quarter views shown in the closed toolbar; their backgrounds become the
	 * mBgShapeMenuButton fields and are dimmed to alpha 90 when their mode is disabled.
	 */
	public View mMenuButtonTransportQuarterTrain;
	public View mMenuButtonTransportQuarterBus;
	public View mMenuButtonTransportQuarterPlane;
	public View mMenuButtonTransportQuarterCar;

	/**
	 * Each pair holds the fill of a mode's button inside the box and the fill of its quarter in
	 * the closed toolbar; both are cast from view backgrounds in onCreateView, so the layout must
	 * give those views shape drawables or the casts throw.
	 */
	public GradientDrawable mBgShapeCar;
	public GradientDrawable mBgShapeMenuButtonCar;
	public GradientDrawable mBgShapePlane;
	public GradientDrawable mBgShapeMenuButtonPlane;
	public GradientDrawable mBgShapeBus;
	public GradientDrawable mBgShapeMenuButtonBus;
	public GradientDrawable mBgShapeTrain;
	public GradientDrawable mBgShapeMenuButtonTrain;

	/**
	 * Box holding the four mode buttons; VISIBLE means open and GONE closed, and during an
	 * animated close it stays VISIBLE until the delayed runnable hides it.
	 */
	public RelativeLayout mOpenedTransportsMainLayout;
	public RelativeLayout mButtonTransportTrain;
	public RelativeLayout mButtonTransportBus;
	public RelativeLayout mButtonTransportPlane;
	public RelativeLayout mButtonTransportCar;
	public ImageView mButtonTransportTrainImage;
	public ImageView mButtonTransportBusImage;
	public ImageView mButtonTransportPlaneImage;
	public ImageView mButtonTransportCarImage;
	public TextView mButtonTransportBusText;
	public TextView mButtonTransportTrainText;
	public TextView mButtonTransportPlaneText;
	public TextView mButtonTransportCarText;
	/**
	 * Hidden while closed, faded in when the box opens and faded out when it closes.
	 */
	public Button mButtonValidateFilters;

	/**
	 * Layout shown in the closed state and hidden while the box is open.
	 */
	public LinearLayout mTransportsButtonLayout;

	/**
	 * First-use tutorial overlay and its close icon; see dismissTuto and
	 * displayButtonTransportLayout.
	 */
	public RelativeLayout mTuto;
	public ImageView mTutoClose;

	//	Transport modes actived
	public boolean mTrainActive = true;
	public boolean mBusActive = true;
	public boolean mCarActive = true;
	public boolean mPlaneActive = true;
	/**
	 * Count of true flags among the four above, kept in step by every handler and recomputed by
	 * changeAllTransportModesState; it stays between 1 and 4, since a tap on the last active mode
	 * resets instead of disabling it.
	 */
	public int nbTransportsActive = 4;
	/**
	 * True while all modes are active but drawn white, as resetFilters leaves them; in that state
	 * the first tap on a mode keeps that mode alone active instead of disabling it. Only
	 * activating a mode clears it.
	 */
	public boolean mAllTransportsActiveButWhite = true;

	public SearchResultsToolbarFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Inflates the layout, binds every view field, applies the market-specific label and the
	 * quarter colors, closes the box and installs all click handlers; the other methods use the
	 * fields set here, so they expect this to have run.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View fragmentView = inflater.inflate(R.layout.fragment_search_results_toolbar, container, false);

		//		Set the toolbar content insets
		Toolbar toolbar = (Toolbar) fragmentView.findViewById(R.id.toolbar);
		// Left and right content insets in pixels, replacing the toolbar defaults.
		toolbar.setContentInsetsAbsolute(10, 10);

		//		Get the Views we want to use
		mMainLayout = (FrameLayout) fragmentView.findViewById(R.id.main_layout);
		mButtonOpenFilters = (RelativeLayout) fragmentView.findViewById(R.id.transports_filter_button);
		mTransportsButtonLayout = (LinearLayout) fragmentView.findViewById(R.id.button_transport_layout);
		mOpenedTransportsMainLayout = (RelativeLayout) fragmentView.findViewById(R.id.opened_transport_menu);
		mButtonValidateFilters = (Button) fragmentView.findViewById(R.id.validate_filters_button);
		mTuto = (RelativeLayout) fragmentView.findViewById(R.id.tuto_filters);
		mTutoClose = (ImageView) fragmentView.findViewById(R.id.tuto_filters_close);
		mButtonTransportTrain = (RelativeLayout) fragmentView.findViewById(R.id.transport_mode_button_quarter_train);
		mButtonTransportBus = (RelativeLayout) fragmentView.findViewById(R.id.transport_mode_button_quarter_bus);
		mButtonTransportCar = (RelativeLayout) fragmentView.findViewById(R.id.transport_mode_button_quarter_car);
		mButtonTransportPlane = (RelativeLayout) fragmentView.findViewById(R.id.transport_mode_button_quarter_plane);
		mButtonTransportTrainImage = (ImageView) fragmentView.findViewById(R.id.transport_mode_button_train_image);
		mButtonTransportBusImage = (ImageView) fragmentView.findViewById(R.id.transport_mode_button_bus_image);
		mButtonTransportCarImage = (ImageView) fragmentView.findViewById(R.id.transport_mode_button_car_image);
		mButtonTransportPlaneImage = (ImageView) fragmentView.findViewById(R.id.transport_mode_button_plane_image);
		mButtonTransportTrainText = (TextView) fragmentView.findViewById(R.id.transport_mode_button_train_text);
		mButtonTransportBusText = (TextView) fragmentView.findViewById(R.id.transport_mode_button_bus_text);
		mButtonTransportCarText = (TextView) fragmentView.findViewById(R.id.transport_mode_button_car_text);
		mButtonTransportPlaneText = (TextView) fragmentView.findViewById(R.id.transport_mode_button_plane_text);

		// Falls back to FR when no market country is stored; only ES swaps the car label for the
		// personal-car string, other values keep the layout text.
		String defaultCountry = LantavanApplication.getSharedPreferences().getString("market_country", "FR");
		if (defaultCountry.equals("ES")) {
			mButtonTransportCarText.setText(getResources().getString(R.string.transport_personnal_car_name));
		}

		mMenuButtonTransportQuarterTrain = fragmentView.findViewById(R.id.transport_mode_quarter_train);
		mMenuButtonTransportQuarterBus = fragmentView.findViewById(R.id.transport_mode_quarter_bus);
		mMenuButtonTransportQuarterCar = fragmentView.findViewById(R.id.transport_mode_quarter_car);
		mMenuButtonTransportQuarterPlane = fragmentView.findViewById(R.id.transport_mode_quarter_plane);

		//		Get the shapes for each menu button
		mBgShapeTrain = (GradientDrawable) mButtonTransportTrain.getBackground();
		mBgShapeBus = (GradientDrawable) mButtonTransportBus.getBackground();
		mBgShapePlane = (GradientDrawable) mButtonTransportPlane.getBackground();
		mBgShapeCar = (GradientDrawable) mButtonTransportCar.getBackground();
		mBgShapeMenuButtonTrain = (GradientDrawable) mMenuButtonTransportQuarterTrain.getBackground();
		mBgShapeMenuButtonBus = (GradientDrawable) mMenuButtonTransportQuarterBus.getBackground();
		mBgShapeMenuButtonPlane = (GradientDrawable) mMenuButtonTransportQuarterPlane.getBackground();
		mBgShapeMenuButtonCar = (GradientDrawable) mMenuButtonTransportQuarterCar.getBackground();


		//		Set shapes color to transports colors
		mBgShapeMenuButtonTrain.setColor(getResources().getColor(R.color.lantavan_train_orange));
		mBgShapeMenuButtonBus.setColor(getResources().getColor(R.color.lantavan_bus_purple));
		mBgShapeMenuButtonPlane.setColor(getResources().getColor(R.color.lantavan_plane_blue));
		mBgShapeMenuButtonCar.setColor(getResources().getColor(R.color.lantavan_car_green));

		//		Close the filters box by default
		hideBoxLayout();

		//		Set listeners to the open filters button
		mButtonOpenFilters.setOnClickListener(new View.OnClickListener() {
			// Toggles the box: the grow animation and the overlay fade start on every tap, then
			// the box is shown if it was closed, or hideBoxLayout closes it at once if it was
			// open. Each tap also installs the overlay's close handler and dismisses the tutorial
			// with the preference write.
			@Override
			public void onClick(View v) {
				//				Set general transition
				final Animation open_anim = AnimationUtils.loadAnimation(getActivity(), R.anim.increase_toolbar_transports);
				mOpenedTransportsMainLayout.startAnimation(open_anim);
				TransitionDrawable transition = new TransitionDrawable(
					new ColorDrawable[]{
						new ColorDrawable(Color.TRANSPARENT),
						new ColorDrawable(getResources().getColor(R.color.black_overlay))
					});

				mMainLayout.setBackgroundDrawable(transition);

				// Fades from transparent to black_overlay over animation_time_filters
				// milliseconds.
				transition.startTransition(getResources().getInteger(R.integer.animation_time_filters));

				//				Display the filters box if not opened
				if (mOpenedTransportsMainLayout.getVisibility() == View.VISIBLE) {
					hideBoxLayout();
				}
				else {
					mOpenedTransportsMainLayout.setVisibility(View.VISIBLE);
					// INVISIBLE keeps the button's space in the layout, unlike the GONE used when
					// closed.
					mButtonValidateFilters.setVisibility(View.INVISIBLE);
					mTransportsButtonLayout.setVisibility(View.GONE);
				}

				//				Set button animation
				final Animation fade_in = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_in);
				// The fade starts after the translate start offset and lasts the rest of
				// animation_time_filters, so it ends together with the overlay transition; with
				// 400 and 150, for example, it runs from 150 ms to 400 ms.
				fade_in.setDuration(getResources().getInteger(R.integer.animation_time_filters) - getResources().getInteger(R.integer.animation_time_filters_translate_start_offset));
				// Keeps the button at the fade's final full opacity once the animation ends.
				fade_in.setFillAfter(true);
				fade_in.setStartOffset(getResources().getInteger(R.integer.animation_time_filters_translate_start_offset));

				mButtonValidateFilters.startAnimation(fade_in);

//				Set listener to the menu to decrease it when another part of the parent is touched
				mMainLayout.setOnClickListener(new View.OnClickListener()
				{
					// Closes the box when the overlay area is tapped, the same way the validate
					// handler does except that the button text is not turned black first.
					@Override
					public void onClick(View v)
					{
						//				Set general transition
						final Animation close_anim = AnimationUtils.loadAnimation(getActivity(), R.anim.decrease_toolbar_transports);
						mOpenedTransportsMainLayout.startAnimation(close_anim);

						TransitionDrawable transition = new TransitionDrawable(
							new ColorDrawable[]{
								new ColorDrawable(getResources().getColor(R.color.black_overlay)),
								new ColorDrawable(Color.TRANSPARENT)
							}
						);
						// Cross-fade makes the dark first layer fade out while the transparent
						// second layer fades in; without it the first layer stays fully drawn
						// beneath the second and the overlay never clears.
						transition.setCrossFadeEnabled(true);

						mMainLayout.setBackgroundDrawable(transition);
						transition.startTransition(getResources().getInteger(R.integer.animation_time_filters));

						// Clearing the listener alone leaves the view clickable, since setting a
						// listener made it so; setClickable(false) lets later taps pass through
						// the transparent root again.
						mMainLayout.setOnClickListener(null);
						mMainLayout.setClickable(false);
						//				Set button animation
						final Animation fade_out = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
						// Fades the button over animation_time_filters_translate; fill-after keeps
						// it transparent until the runnable sets it GONE.
						fade_out.setDuration(getResources().getInteger(R.integer.animation_time_filters_translate));
						fade_out.setFillAfter(true);

						mButtonValidateFilters.startAnimation(fade_out);

						//		Display the open filters button
						new Handler().postDelayed(new Runnable()
						{
							// Runs after animation_time_filters so the shrink animation finishes
							// before the box goes GONE; hiding it at once would cut the animation
							// short. It then restores the closed-state views and resets the
							// button's text color and activated state for the next opening.
							public void run()
							{
								mOpenedTransportsMainLayout.setVisibility(View.GONE);
								mTransportsButtonLayout.setVisibility(View.VISIBLE);
								mButtonValidateFilters.setTextColor(getResources().getColor(R.color.white));
								mButtonValidateFilters.setActivated(false);
								mButtonValidateFilters.setVisibility(View.GONE);
							}
						}, getResources().getInteger(R.integer.animation_time_filters));
					}
				});

//				If the tuto is still displayed, hide it
				dismissTuto(true);
			}
		});


		// Train is mode 1. An active mode is disabled unless it is the last one, in which case
		// resetFilters restores all four; in the all-white state with four active, the tap instead
		// keeps train alone active. An inactive mode is activated and ends the all-white state.
		// From the reset state, tapping train reports {1,0,0,0} with a count of 1, and tapping it
		// again resets and reports {1,2,3,4}.
		mButtonTransportTrain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTrainActive) {
					// Train was actived
					if (nbTransportsActive < 4) {
						// Must now, eventually, enabled at least another transport
						if (nbTransportsActive == 1) {
							// We tried to disable the last enabled transport
							resetFilters();
						}
						else {
							setTransportToDisabledColor(1);
							mListener.onTransportModeDisabled(1);
							mTrainActive = false;
							nbTransportsActive--;
						}
					}
					else {
						// All transports are shown unselected, so keep only this one active
						if (mAllTransportsActiveButWhite) {
							setTransportToActivedColor(1);
							// Sets all four flags and the count to 1 and reports the whole array,
							// so no per-mode disable callback is sent;
							// mAllTransportsActiveButWhite stays true here.
							changeAllTransportModesState(true, false, false, false);
							setTransportToDisabledColor(2);
							setTransportToDisabledColor(3);
							setTransportToDisabledColor(4);
						}
						else {
							// Reached when all four were re-enabled one by one, so the flag is
							// false and the tap is a plain disable.
							setTransportToDisabledColor(1);
							mListener.onTransportModeDisabled(1);
							mTrainActive = false;
							nbTransportsActive--;
						}
					}
				}
				else {
					// Activate the mode
					mAllTransportsActiveButWhite = false;
					setTransportToActivedColor(1);
					mListener.onTransportModeActived(1);
					mTrainActive = true;
					nbTransportsActive++;
				}
			}
		});

		// Same rules as the train handler with bus as mode 2; from the reset state a tap reports
		// {0,2,0,0}.
		mButtonTransportBus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBusActive) {
					// Bus was actived
					if (nbTransportsActive < 4) {
						// Must now, eventually, enabled at least another transport
						if (nbTransportsActive == 1) {
							// We tried to disable the last enabled transport
							resetFilters();
						}
						else {
							setTransportToDisabledColor(2);
							mListener.onTransportModeDisabled(2);
							mBusActive = false;
							nbTransportsActive--;
						}
					}
					else {
						// All transports are shown unselected, so keep only this one active
						if (mAllTransportsActiveButWhite) {
							setTransportToActivedColor(2);
							changeAllTransportModesState(false, true, false, false);
							setTransportToDisabledColor(1);
							setTransportToDisabledColor(3);
							setTransportToDisabledColor(4);
						}
						else {
							setTransportToDisabledColor(2);
							mListener.onTransportModeDisabled(2);
							mBusActive = false;
							nbTransportsActive--;
						}
					}
				}
				else {
					// Activate the mode
					mAllTransportsActiveButWhite = false;
					setTransportToActivedColor(2);
					mListener.onTransportModeActived(2);
					mBusActive = true;
					nbTransportsActive++;
				}
			}
		});

		// Same rules with plane as mode 3; from the reset state a tap reports {0,0,3,0}.
		mButtonTransportPlane.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlaneActive) {
					// Plane was actived
					if (nbTransportsActive < 4) {
						// Must now, eventually, enabled at least another transport
						if (nbTransportsActive == 1) {
							// We tried to disable the last enabled transport
							resetFilters();
						}
						else {
							setTransportToDisabledColor(3);
							mListener.onTransportModeDisabled(3);
							mPlaneActive = false;
							nbTransportsActive--;
						}
					}
					else {
						// All transports are shown unselected, so keep only this one active
						if (mAllTransportsActiveButWhite) {
							setTransportToActivedColor(3);
							changeAllTransportModesState(false, false, true, false);
							setTransportToDisabledColor(1);
							setTransportToDisabledColor(2);
							setTransportToDisabledColor(4);
						}
						else {
							setTransportToDisabledColor(3);
							mListener.onTransportModeDisabled(3);
							mPlaneActive = false;
							nbTransportsActive--;
						}
					}
				}
				else {
					// Activate the mode
					mAllTransportsActiveButWhite = false;
					setTransportToActivedColor(3);
					mListener.onTransportModeActived(3);
					mPlaneActive = true;
					nbTransportsActive++;
				}
			}
		});

		// Same rules with car as mode 4; from the reset state a tap reports {0,0,0,4}.
		mButtonTransportCar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCarActive) {
					// Car was actived
					if (nbTransportsActive < 4) {
						// Must now, eventually, enabled at least another transport
						if (nbTransportsActive == 1) {
							// We tried to disable the last enabled transport
							resetFilters();
						}
						else {
							setTransportToDisabledColor(4);
							mListener.onTransportModeDisabled(4);
							mCarActive = false;
							nbTransportsActive--;
						}
					}
					else {
						// All transports are shown unselected, so keep only this one active
						if (mAllTransportsActiveButWhite) {
							setTransportToActivedColor(4);
							changeAllTransportModesState(false, false, false, true);
							setTransportToDisabledColor(1);
							setTransportToDisabledColor(2);
							setTransportToDisabledColor(3);
						}
						else {
							setTransportToDisabledColor(4);
							mListener.onTransportModeDisabled(4);
							mCarActive = false;
							nbTransportsActive--;
						}
					}
				}
				else {
					// Activate the mode
					mAllTransportsActiveButWhite = false;
					setTransportToActivedColor(4);
					mListener.onTransportModeActived(4);
					mCarActive = true;
					nbTransportsActive++;
				}
			}
		});

		// Closes the box with the same shrink, overlay fade and button fade as the overlay
		// handler, first turning the button text black and marking it activated while it closes;
		// mode choices were already reported when tapped, so nothing is sent to the listener here.
		mButtonValidateFilters.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
//				Set the validate button text to black while closing
				mButtonValidateFilters.setTextColor(getResources().getColor(R.color.black));
				mButtonValidateFilters.setActivated(true);

//				Set general transition
				final Animation close_anim = AnimationUtils.loadAnimation(getActivity(), R.anim.decrease_toolbar_transports);
				mOpenedTransportsMainLayout.startAnimation(close_anim);

				TransitionDrawable transition = new TransitionDrawable(
					new ColorDrawable[]{
						new ColorDrawable(getResources().getColor(R.color.black_overlay)),
						new ColorDrawable(Color.TRANSPARENT)
					}
				);
				transition.setCrossFadeEnabled(true);

				mMainLayout.setBackgroundDrawable(transition);
				transition.startTransition(getResources().getInteger(R.integer.animation_time_filters));

				// As in the overlay handler, the click handler is dropped and clickability cleared
				// so the transparent root stops taking taps.
				mMainLayout.setOnClickListener(null);
				mMainLayout.setClickable(false);

//				Set button animation
				final Animation fade_out = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
				fade_out.setDuration(getResources().getInteger(R.integer.animation_time_filters_translate));
				fade_out.setFillAfter(true);

				mButtonValidateFilters.startAnimation(fade_out);

//				Display the open filters button
				new Handler().postDelayed(new Runnable()
				{
					// After animation_time_filters the box goes GONE and the button is returned to
					// white, not activated and GONE, ready for the next opening.
					public void run()
					{
						mOpenedTransportsMainLayout.setVisibility(View.GONE);
						mTransportsButtonLayout.setVisibility(View.VISIBLE);
						// The view's own resources, which stay when the fragment is detached first.
						mButtonValidateFilters.setTextColor(mButtonValidateFilters.getResources().getColor(R.color.white));
						mButtonValidateFilters.setActivated(false);
						mButtonValidateFilters.setVisibility(View.GONE);
					}
				}, getResources().getInteger(R.integer.animation_time_filters));
			}
		});

		return fragmentView;
	}

	/**
	 * Fades the tutorial out over 300 ms unless it is already GONE. With true, the end of the fade
	 * stores first_time_opening_results as false with a synchronous commit and sets the overlay
	 * GONE, so displayButtonTransportLayout will not show it again; with false the fade plays but
	 * neither the preference nor the visibility changes.
	 */
	public void dismissTuto(boolean visibleItemsHasBeenHidden) {
		if (mTuto.getVisibility() != View.GONE) {
			YoYo.AnimationComposer composer = YoYo.with(Techniques.FadeOut).duration(300);
			if (visibleItemsHasBeenHidden) {
				composer.withListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						//						Once able to display the tutorial information, do not display it anymore
						Editor editor = LantavanApplication.getSharedPreferences().edit();
						editor.putBoolean("first_time_opening_results", false).commit();
						mTuto.setVisibility(View.GONE);
					}
				});
			}
			// Starts the composed fade on the overlay; the end listener, when added, runs once it
			// finishes.
			composer.playOn(mTuto);
		}
	}

	//	Method called to reset the values of this button
	public void resetFilters() {
		// Returns to the starting state: all four modes active, the all-white flag set, the count
		// back at 4 and the full array {1,2,3,4} reported once.
		mTrainActive = true;
		mBusActive = true;
		mPlaneActive = true;
		mCarActive = true;
		mAllTransportsActiveButWhite = true;
		changeAllTransportModesState(true, true, true, true);

		// The disabled style gives each mode its white fill and colored icon and label; the alphas
		// below then undo its dimming so all four read as selected.
		setTransportToDisabledColor(1);
		setTransportToDisabledColor(2);
		setTransportToDisabledColor(3);
		setTransportToDisabledColor(4);

//		Set shapes color to transports colors
		mBgShapeMenuButtonTrain.setAlpha(255);
		mBgShapeMenuButtonBus.setAlpha(255);
		mBgShapeMenuButtonPlane.setAlpha(255);
		mBgShapeMenuButtonCar.setAlpha(255);

		mButtonTransportTrainImage.setAlpha(1f);
		mButtonTransportBusImage.setAlpha(1f);
		mButtonTransportPlaneImage.setAlpha(1f);
		mButtonTransportCarImage.setAlpha(1f);

		mButtonTransportTrainText.setAlpha(1f);
		mButtonTransportBusText.setAlpha(1f);
		mButtonTransportPlaneText.setAlpha(1f);
		mButtonTransportCarText.setAlpha(1f);
	}

	/**
	 * Draws mode 1 to 4 as selected: the box button takes its mode color, the icon and label
	 * switch to white, and the quarter, icon and label become fully opaque; any other number
	 * changes nothing. Only appearance changes, so callers keep the flags themselves.
	 */
	public void setTransportToActivedColor(int transportMode) {
		switch (transportMode) {
			case 1:
				mBgShapeTrain.setColor(getResources().getColor(R.color.lantavan_train_orange));
				mBgShapeMenuButtonTrain.setAlpha(255);
				mButtonTransportTrainImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_train_white));
				mButtonTransportTrainImage.setAlpha(1f);
				mButtonTransportTrainText.setTextColor(Color.WHITE);
				mButtonTransportTrainText.setAlpha(1f);
				break;
			case 2:
				mBgShapeBus.setColor(getResources().getColor(R.color.lantavan_bus_purple));
				mBgShapeMenuButtonBus.setAlpha(255);
				mButtonTransportBusImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus_white));
				mButtonTransportBusImage.setAlpha(1f);
				mButtonTransportBusText.setTextColor(Color.WHITE);
				mButtonTransportBusText.setAlpha(1f);
				break;
			case 3:
				mBgShapePlane.setColor(getResources().getColor(R.color.lantavan_plane_blue));
				mBgShapeMenuButtonPlane.setAlpha(255);
				mButtonTransportPlaneImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_avion_white));
				mButtonTransportPlaneImage.setAlpha(1f);
				mButtonTransportPlaneText.setTextColor(Color.WHITE);
				mButtonTransportPlaneText.setAlpha(1f);
				break;
			case 4:
				mBgShapeCar.setColor(getResources().getColor(R.color.lantavan_car_green));
				mBgShapeMenuButtonCar.setAlpha(255);
				mButtonTransportCarImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_voiture_white));
				mButtonTransportCarImage.setAlpha(1f);
				mButtonTransportCarText.setTextColor(Color.WHITE);
				mButtonTransportCarText.setAlpha(1f);
				break;
		}
	}

	/**
	 * Draws mode 1 to 4 as unselected: white button fill, colored icon and label, and the quarter
	 * shape at alpha 90 of 255; 0.3529412 is that same 90/255 on the float scale views use, so
	 * icon, label and quarter dim equally. Any other number changes nothing.
	 */
	public void setTransportToDisabledColor(int transportMode) {
		switch (transportMode) {
			case 1:
				mBgShapeTrain.setColor(Color.WHITE);
				mBgShapeMenuButtonTrain.setAlpha(90);
				mButtonTransportTrainImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_train));
				mButtonTransportTrainImage.setAlpha(0.3529412f);
				mButtonTransportTrainText.setTextColor(getResources().getColor(R.color.lantavan_train_orange));
				mButtonTransportTrainText.setAlpha(0.3529412f);
				break;
			case 2:
				mBgShapeBus.setColor(Color.WHITE);
				mBgShapeMenuButtonBus.setAlpha(90);
				mButtonTransportBusImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_bus));
				mButtonTransportBusImage.setAlpha(0.3529412f);
				mButtonTransportBusText.setTextColor(getResources().getColor(R.color.lantavan_bus_purple));
				mButtonTransportBusText.setAlpha(0.3529412f);
				break;
			case 3:
				mBgShapePlane.setColor(Color.WHITE);
				mBgShapeMenuButtonPlane.setAlpha(90);
				mButtonTransportPlaneImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_avion));
				mButtonTransportPlaneImage.setAlpha(0.3529412f);
				mButtonTransportPlaneText.setTextColor(getResources().getColor(R.color.lantavan_plane_blue));
				mButtonTransportPlaneText.setAlpha(0.3529412f);
				break;
			case 4:
				mBgShapeCar.setColor(Color.WHITE);
				mBgShapeMenuButtonCar.setAlpha(90);
				mButtonTransportCarImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_voiture));
				mButtonTransportCarImage.setAlpha(0.3529412f);
				mButtonTransportCarText.setTextColor(getResources().getColor(R.color.lantavan_car_green));
				mButtonTransportCarText.setAlpha(0.3529412f);
				break;
		}
	}

	/**
	 * Sets all four flags at once, recounts the active modes and sends one array to the listener
	 * in which slot i holds i+1 when that mode is active and 0 otherwise; (true, false, true,
	 * false) gives {1,0,3,0} and a count of 2. It restyles nothing, so callers color the buttons
	 * themselves.
	 */
	public final void changeAllTransportModesState(boolean train, boolean bus, boolean plane, boolean car) {
		int[] newTransportsSettings = {0, 0, 0, 0};
		int nbActive = 0;

		if (train) {
			newTransportsSettings[0] = 1;
			nbActive++;
		}

		if (bus) {
			newTransportsSettings[1] = 2;
			nbActive++;
		}

		if (plane) {
			newTransportsSettings[2] = 3;
			nbActive++;
		}

		if (car) {
			newTransportsSettings[3] = 4;
			nbActive++;
		}

		mTrainActive = train;
		mBusActive = bus;
		mPlaneActive = plane;
		mCarActive = car;
		nbTransportsActive = nbActive;

		mListener.onAllTransportModesState(newTransportsSettings);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Binds the host activity as the listener; a host that does not implement
	 * OnToolbarFragmentInteractionListener makes the cast fail, and the fragment rethrows a
	 * ClassCastException naming the activity, so attaching never completes without a listener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnToolbarFragmentInteractionListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
				+ " must implement OnFragmentInteractionListener");
		}
	}

	/**
	 * Drops the activity reference once detached; the mode handlers call the listener and so
	 * expect the fragment to be attached.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * Shows or hides the closed-state buttons. When showing, the tutorial appears only while
	 * first_time_opening_results is true or absent, and a tap on the overlay or its close icon
	 * then dismisses it and stores the preference; when hiding, the tutorial is hidden too.
	 */
	public void displayButtonTransportLayout(boolean mustDisplay){
		if(mustDisplay) {
			mTransportsButtonLayout.setVisibility(View.VISIBLE);
			if (LantavanApplication.getSharedPreferences().getBoolean("first_time_opening_results", true)) {
				mTuto.setVisibility(View.VISIBLE);
				mTuto.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dismissTuto(true);
					}
				});

				mTutoClose.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dismissTuto(true);
					}
				});

			}
			else {
				mTuto.setVisibility(View.GONE);
			}
		}
		else{
			mTransportsButtonLayout.setVisibility(View.GONE);
			mTuto.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes the box at once without animation: clears the overlay, hides the box and validate
	 * button, shows the closed-state buttons, makes the tutorial visible whatever the preference
	 * holds, and stops the root from taking taps. onCreateView calls it, and so does the open
	 * button when the box is already open.
	 */
	public final void hideBoxLayout(){
		mMainLayout.setBackgroundColor(Color.TRANSPARENT);
		mOpenedTransportsMainLayout.setVisibility(View.GONE);
		mButtonValidateFilters.setVisibility(View.GONE);
		mTransportsButtonLayout.setVisibility(View.VISIBLE);
		mTuto.setVisibility(View.VISIBLE);

		mMainLayout.setOnClickListener(null);
		mMainLayout.setClickable(false);
	}

	/**
	 * Checks VISIBLE only; since animated closes set GONE after a delay, this is still true while
	 * a close animation plays.
	 */
	public boolean isOpenedTransportsMainLayoutVisible() {
		return mOpenedTransportsMainLayout.getVisibility() == View.VISIBLE;
	}

	//	Listeners
	public interface OnToolbarFragmentInteractionListener {
		/**
		 * Receives the mode number, 1 to 4, when a single mode is switched on.
		 */
		public void onTransportModeActived(int transportActived);

		/**
		 * Receives the mode number when a single mode is switched off; taps that keep one mode
		 * alone or reset use the array callback instead.
		 */
		public void onTransportModeDisabled(int transportDisabled);

		/**
		 * Receives four slots, each holding the mode number when active or 0, as built by
		 * changeAllTransportModesState.
		 */
		public void onAllTransportModesState(int[] stateFilters);
	}
}
