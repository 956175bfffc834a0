/*
 * Lets the user crop, rotate and flip one or more images, then hands the edited crop models to the
 * next step. onCreate reads the template and the CropNRotateModel array from the arguments or from
 * saved state. onViewCreated wires the crop view, the rotate and flip buttons and the aspect radio
 * buttons, then loads the first model that is neither locked nor a result. The Glide listener
 * picks an aspect button once the bitmap arrives. The next button runs a license check on Play
 * builds and then startCropProcessing. That saves the crop into the active model, may wait for the
 * upload dialog, and calls openNextScreen, which logs analytics on a background thread and then
 * either returns the models as an activity result or starts a processing screen. The cropChanged
 * array is indexed by activeIndex, like models.
 */
package com.velvador.photostudio.fragments;

import Jama.util.Maths;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestFutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lyft.android.scissors.MyCropView;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.BuildConfig;
import com.velvador.photostudio.activities.ResultActivity;
import com.velvador.photostudio.activities.SimilarResultActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.activities.UploaderSensitiveActivity;
import com.velvador.photostudio.activities.portrait.DollActivityPortrait;
import com.velvador.photostudio.activities.portrait.SimilarResultActivityPortrait;
import com.velvador.photostudio.controls.CenteredRadioButton;
import com.velvador.photostudio.db.RecentImageSource;
import com.velvador.photostudio.doll.DollActivity;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.events.ProcessingSimilarResultEvent;
import com.velvador.photostudio.models.AdType;
import com.velvador.photostudio.models.ConstructorModel;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.SizedImageUri;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.ToolbarTheme;
import com.velvador.photostudio.services.OpeProcessor;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.photostudio.utils.LicensingHelper;
import com.velvador.photostudio.utils.Market;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.editor.PlusControl;
import com.velvador.stickers.models.Size;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import icepick.State;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import unnamed.CreateCroppedCallback;
import unnamed.CreateCroppedTask;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Acts as the checked-change listener for every aspect button that setupAspectButton configures,
 * and gives a PlusControl its forward icon.
 */
public class CropNRotateFragment
    extends ToolbarFragment
    implements CompoundButton.OnCheckedChangeListener, PlusControl.FabIconProvider
{
    public static final String                                  logTag                   = UtilsCommon.makeLogTag( CropNRotateFragment.class.getSimpleName( ) );
    /**
     * Supplies the allowed aspect ratios for each image index and the id that openNextScreen uses
     * to choose the next screen. It is read from the arguments on every onCreate, including after
     * a restore.
     */
    public                 TemplateModel                        template;
    /**
     * Holds one crop model per image. The crop view writes its state into
     * models[activeIndex].cropNRotate through saveCrop, both when state is saved and before
     * processing starts.
     */
    public                 CropNRotateModel[]                   models;
    /**
     * Runs parallel to models and holds one tri-state value per image: null when never set, false
     * when the image was loaded without user edits, true after a touch, rotate, flip or manual
     * aspect pick. When the array itself is null, every write to it is ignored.
     */
    @Nullable
    public                 Boolean[]                            cropChanged;
    /**
     * When true, processing waits for WaitCacheNUploadDialogFragment and only continues from
     * uploadCallback.onSuccess.
     */
    public                 boolean                              waitForUpload;
    /**
     * Is true only while onViewCreated re-checks the saved aspect button for a model that already
     * has a crop. onCheckedChanged then leaves the viewport alone, so the existing crop is kept.
     */
    public                 boolean                              hadCrop;
    public                 CenteredRadioButton                  asp1Button;
    public                 CenteredRadioButton                  asp2Button;
    public                 CenteredRadioButton                  asp3Button;
    public                 CenteredRadioButton                  aspOriginalButton;
    /**
     * Gives the id of the aspect radio button to check, where 0 means none chosen yet. It is set
     * from saved state, or by the Glide listener after the image loads.
     */
    public                 int                                  aspectSelectionId;
    public                 RadioGroup                           aspectRadioGroup;
    public                 MyCropView                           cropView;
    /**
     * Indexes models and cropChanged for the image shown in the crop view. Icepick persists it
     * across recreation.
     */
    @State
    public                 int                                  activeIndex;
    /**
     * Stays true from the moment onCreate postpones the activity's enter transition until
     * resumePostponedTransition starts it, so the transition is resumed at most once.
     */
    public                 boolean                              postponedTransition      = false;
    public                 FloatingActionButton                 nextButton;
    @State
    public                 boolean                              mShowFabImmediately      = false;
    /**
     * Is built only when the host theme has an accent color. When it is null, setupAspectButton
     * uses the resource color selector instead.
     */
    public                 ColorStateList                       tintList;
    public                 LicensingHelper                      licensingHelper;
    /**
     * Receives the result of the crop view's image load. Both paths resume the postponed
     * transition so the screen never stays frozen.
     */
    public RequestListener<Bitmap> glideListener = new RequestListener<Bitmap>( )
    {
        @Override
        public boolean onLoadFailed ( GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource )
        {
            // Returning true marks the failure as handled, so Glide does not pass it on to the
            // target.
            if ( UtilsCommon.isDead( CropNRotateFragment.this ) )
            {
                return true;
            }

            resumePostponedTransition( );

            // The unreadable Uri is removed from the recent images on its own thread, so the
            // database work stays off the main thread.
            if ( model instanceof Uri )
            {
                new Thread( new RecentCleaner( ( Uri ) model ),
                            "VM-CropNRF." +
                            "RCl" ).start( );
            }

            Activity context = CropNRotateFragment.this.getActivity( );

            Utils.showToast( context, R.string.error_no_image, ToastType.ERROR );
            // With no image there is nothing to crop, so the host activity is closed after the
            // error toast.
            context.finish( );

            return true;
        }

        @Override
        public boolean onResourceReady ( @NonNull Bitmap resource, @NonNull Object model, Target<Bitmap> target, @NonNull DataSource dataSource, boolean isFirstResource )
        {
            if ( ! UtilsCommon.isDead( CropNRotateFragment.this ) )
            {
                try
                {
                    // A viewport ratio of 0 means none is set yet, so the bitmap's own ratio is
                    // used instead: a 4000x3000 image gives 1.333.
                    float aspect = cropView.getViewportRatio( );
                    float targetAspect = 0f;
                    if (  aspect            == 0 )
                    {
                        aspect = resource.getWidth( ) / ( float ) resource.getHeight( );
                    }

                    int activeIndex = CropNRotateFragment.this.activeIndex;
                    float[] aspects;
                    int closestIndex;
                    if (  CropNRotateFragment.this.template.isOriginalAsp( ) )
                    {
                        // In original-aspect mode targetAspect stays 0, so the fallback branches
                        // below pass 0 to setViewportRatio.
                        aspectSelectionId = R.id.aspOriginal;
                    }
                    else
                    {
                        aspects      = CropNRotateFragment.this.template.getAspectOrLast( activeIndex );
                        closestIndex = Utils.findClosestNonZeroIndex( aspects, aspect );
                        // Index 1 maps to asp2 and index 2 to asp3. Index 0 and any other index
                        // map to asp1, but targetAspect is still taken from aspects at the
                        // returned index.
                        switch ( closestIndex )
                        {
                            default :
                            case 0 :
                                aspectSelectionId = R.id.asp1;

                                break;

                            case 1 :
                                aspectSelectionId = R.id.asp2;

                                break;

                            case 2 :
                                aspectSelectionId = R.id.asp3;

                                break;
                        }
                        targetAspect = aspects[ closestIndex ];
                    }

                    RadioGroup aspectRadioGroup = CropNRotateFragment.this.aspectRadioGroup;
                    if (  aspectRadioGroup != null )
                    {
                        RadioButton button = ( RadioButton ) aspectRadioGroup.findViewById( aspectSelectionId );
                        if (  button        != null  &&
                              button.getVisibility( ) == View.VISIBLE )
                        {
                            // Checking the button fires onCheckedChanged, which marks the crop as
                            // changed. The old value is saved and put back so that this automatic
                            // choice does not count as a user edit.
                            Boolean activeChange = getActiveCropChanged();
                            button.setChecked( true );
                            setActiveCropChanged( activeChange );
                        }
                        else
                        {
                            // When the button is missing or hidden, the ratio is applied directly
                            // without touching the radio state.
                            cropView.setViewportRatio( targetAspect );
                        }
                    }
                    else
                    {
                        cropView.setViewportRatio( targetAspect );
                    }
                }
                catch ( Throwable ignored )
                {
                    Log.e( logTag, "crop buttons", ignored );
                }
                resumePostponedTransition( );

                // Returning false lets Glide go on and deliver the bitmap to the crop view's
                // target.
                return false;
            }

            // If the fragment is dead, returning true stops Glide from delivering the bitmap.
            return true;
        }
    };
    @SuppressWarnings ( "FieldCanBeLocal" )
    public final           WaitCacheNUploadDialogFragment.Callback uploadCallback           = new WaitCacheNUploadDialogFragment.Callback( )
    {
        @Override
        public boolean handleError ( Throwable t )
        {
            return false;
        }

        @Override
        public boolean handleBack ( )
        {
            return false;
        }

        @Override
        public void onSuccess ( ArrayList < CropNRotateModel > cacheUrls )
        {
            if ( ! UtilsCommon.isDead( CropNRotateFragment.this ) )
            {
                models = cacheUrls.toArray( new CropNRotateModel[ 0 ] );
                openNextScreen( );
            }
        }
    };

    /**
     * Uses the host's session id when the host is an UploaderSensitiveActivity. Otherwise it
     * returns BaseEvent.nextRandom(), obtained anew on each call.
     */
    public double getSessionId ( )
    {
        Activity activity = getActivity( );
        if (  activity instanceof UploaderSensitiveActivity )
        {
            return ( ( UploaderSensitiveActivity ) activity ).getSessionId( );
        }

        return BaseEvent.nextRandom( );
    }

    @Override
    public void onCheckedChanged ( @NonNull CompoundButton buttonView, boolean isChecked )
    {
        if ( isChecked && ! hadCrop )
        {
            Object tag = buttonView.getTag( );
            if (  tag instanceof Float )
            {
                Float f = ( Float ) tag;
                if ( cropView != null )
                {
                    // Sets futureScale to minimumScale and passes that same value with a null
                    // position, so the image is refit to the new ratio from minimum zoom.
                    cropView.setFutureManualScaleAndPosition( ( cropView.futureScale = cropView.minimumScale ), null );
                    cropView.setViewportRatio( f );
                    setActiveCropChanged( true );
                }
            }
        }
    }

    @Override
    public void onCreate ( @Nullable Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        if ( ( savedInstanceState == null ) &&
             ( Utils.isNotRestrictedContext( requireContext( ) ) ) && ( ! ( this instanceof CropNRotateMultiFragment ) ) )
        {
            postponedTransition = true;
            Activity activity = getActivity( );
            ActivityCompat.postponeEnterTransition( activity );
        }

        Bundle arguments = getArguments( );
        template      = arguments.getParcelable( TemplateModel.EXTRA );
        waitForUpload = arguments.getBoolean( "wait_for_upload" );

        if ( savedInstanceState != null ) // fragment is restored after kill
        {
            // Restored state takes priority over the arguments for the models, the aspect
            // selection and the crop-changed flags.
            aspectSelectionId = savedInstanceState.getInt( "aspect_selection" );
            models            = Utils.getParcelableArrayFromBundle( savedInstanceState, CropNRotateModel.TAG, CropNRotateModel[].class );
            int[] ints = savedInstanceState.getIntArray( "crop_changed" );
            if ( ints != null )
            {
                Boolean[] booleans = new Boolean[ ints.length ];
                for ( int i = 0; i < ints.length; ++i )
                {
                    int value = ints[ i ];
                    // Reverses the encoding from onSaveInstanceState: -1 becomes null, 0 becomes
                    // false and any other value becomes true, so {1,-1,0} becomes
                    // {true,null,false}.
                    booleans[ i ] = value == - 1 ? null : value != 0;
                }
                cropChanged = booleans;
            }
            else
            {
                cropChanged = null;
            }
        }
        else
        {
            String key = CropNRotateModel.TAG;
            models = Utils.getParcelableArrayFromBundle( arguments, key, CropNRotateModel[].class );
            // Without models the activity is closed and onCreate returns early. template and
            // waitForUpload are already set at that point, while cropChanged stays as it was.
            if ( models == null )
            {
                Log.e( logTag, "argument '" + key + "' = null!" );
                requireActivity( ).finish( );

                return;
            }
            // Creates a fresh array of nulls, one entry per model, which marks every image as not
            // yet set.
            cropChanged = new Boolean[ models.length ];

            // For multi templates, each model's aspect is forced to the first aspect allowed for
            // its own index.
            if ( template.isMultiTemplate( ) )
            {
                for ( int i = 0; i < models.length; ++i )
                {
                    models[ i ].cropNRotate.aspect = template.getAspectOrLast( i )[ 0 ];
                }
            }
            else
            {
                for ( CropNRotateModel model : models )
                {
                    CropNRotateBase cropNRotate = model.cropNRotate;
                    if ( cropNRotate.cropRect == null )
                    {
                        // In single templates, a model with no crop rectangle gets aspect 0.
                        cropNRotate.aspect = 0;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        return inflater.inflate( R.layout.crop_n_rotate, container, false );
    }

    @Override
    public void onDestroy ( )
    {
        // Resumes the transition if the image never loaded, so the activity's transition is not
        // left postponed.
        super.onDestroy( );

        resumePostponedTransition( );

        if ( licensingHelper != null )
        {
            licensingHelper.destroy( );
            licensingHelper = null;
        }
    }

    @Override
    public void onSaveInstanceState ( Bundle outState )
    {
        // The current crop is captured only when the view is ready. Otherwise the models keep
        // whatever was last saved into them.
        if (  cropView.isReady( ) )
        {
            cropView.saveCrop( models[ activeIndex ].cropNRotate );
        }

        outState.putParcelableArray( CropNRotateModel.TAG, models );
        Boolean[] cropChanges = cropChanged;
        int[] ints;
        if ( cropChanges == null )
        {
            ints = null;
        }
        else
        {
            // -1 = not set, 1 = changed, 0 = not changed
            ints = new int[ cropChanges.length ];
            for ( int i = 0; i < cropChanges.length; ++i )
            {
                Boolean value = cropChanges[ i ];
                // Stores each entry as an int so it fits into an int array: {true,null,false} is
                // saved as {1,-1,0}.
                ints[ i ] = value == null ? - 1 : value ? 1 : 0;
            }
        }
        outState.putIntArray( "crop_changed", ints );

        super.onSaveInstanceState( outState );

        RadioGroup aspectRadioGroup = this.aspectRadioGroup;
        if (  aspectRadioGroup != null )
        {
            // Saved after the superclass and read back in onCreate as aspectSelectionId.
            // RadioGroup reports -1 when no button is checked.
            outState.putInt( "aspect_selection", aspectRadioGroup.getCheckedRadioButtonId( ) );
        }
    }

    @Override
    public void onStart ( )
    {
        super.onStart( );

        // Plays the show animation on every start. When it ends, the fab_anim animation is chained
        // only if the fragment is still alive.
        nextButton.setVisibility( View.VISIBLE );
        boolean multiTemplate = template.isMultiTemplate( );
        Animation showAnimation = AnimationUtils.loadAnimation( getContext( ), multiTemplate ? R.anim.fab_multi_crop_show : R.anim.fab_show );
        showAnimation.setInterpolator( new LinearOutSlowInInterpolator( ) );
        showAnimation.setAnimationListener( new Animation.AnimationListener( )
        {
            @Override
            public void onAnimationStart ( Animation animation )
            {
            }

            @Override
            public void onAnimationEnd ( Animation animation )
            {
                if ( UtilsCommon.isDead( CropNRotateFragment.this ) )
                {
                    return;
                }
                nextButton.startAnimation( AnimationUtils.loadAnimation( getContext( ), R.anim.fab_anim ) );
            }

            @Override
            public void onAnimationRepeat ( Animation animation )
            {
            }
        } );
        nextButton.startAnimation( showAnimation );
    }

    @SuppressLint ( "ClickableViewAccessibility" )
    @Override
    public void onViewCreated ( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        nextButton = view.findViewById( R.id.next_btn );
        FragmentActivity fabActivity = getActivity( );
        Integer fabBackgroundColor = ToolbarActivity.getButtonColor( fabActivity );
        // The button colors are applied only when the host provides both a background color and a
        // content color.
        if ( fabBackgroundColor != null )
        {
            Integer fabIconColor = ToolbarActivity.getButtonContentColor( fabActivity );
            if ( fabIconColor != null )
            {
                nextButton.setSupportImageTintList( ColorStateList.valueOf( fabIconColor ) );
                nextButton.setBackgroundTintList( ColorStateList.valueOf( fabBackgroundColor ) );
            }
        }

        Activity activity = getActivity( );

        Integer accentColor     = null;
        if (  activity instanceof ToolbarActivity )
        {
            ToolbarTheme theme = ( ( ToolbarActivity ) activity ).theme;
            if (  theme != null )
            {
                accentColor = theme.accentColor;
            }
        }
        // With an accent color, the aspect icons use the accent when checked or pressed and
        // colorOnSurfaceVariant otherwise. The empty state set must come last because a
        // ColorStateList uses the first state set that matches.
        if ( accentColor != null )
        {
            int normalColor = MaterialColors.getColor( view, com.google.android.material.R.attr.colorOnSurfaceVariant );

            int[][] states = new int[][ ]
                    {
                            new int[ ]{ android.R.attr.state_checked }, // [0] - checked
                            new int[ ]{ android.R.attr.state_pressed }, // [1] - pressed
                            new int[ ]{ }                            // [2] - normal
                    };

            int[] colors = new int[ ]{
                    accentColor,
                    accentColor,
                    normalColor,
            };

            tintList = new ColorStateList( states, colors );
        }

        TooltipCompat.setTooltipText( nextButton, nextButton.getContentDescription( ) );
        nextButton.setOnClickListener( new View.OnClickListener( )
        {
            @Override
            public void onClick ( View view )
            {
                // Clicks are ignored unless the fragment is alive, resumed and the crop view is
                // ready, and when offline only a toast is shown.
                if ( UtilsCommon.isDead( CropNRotateFragment.this ) )
                {
                    return;
                }
                if ( ! isResumed( ) )
                {
                    return;
                }
                if ( ! cropView.isReady( ) )
                {
                    return;
                }
                final FragmentActivity context = CropNRotateFragment.this.getActivity( );
                if ( ! UtilsCommon.isOnline( context ) )
                {
                    Utils.showToast( context, R.string.no_connection, ToastType.MESSAGE );

                    return;
                }
                if ( BuildConfig.market == Market.Play )
                {
                    try
                    {
                        // The first click only builds the helper with a callback that starts
                        // processing. Later clicks call checkLicense on the kept helper, which
                        // onDestroy releases.
                        if ( licensingHelper != null )
                        {
                            licensingHelper.checkLicense( );
                        }
                        else
                        {
                            licensingHelper = new LicensingHelper( context, new LicensingHelper.LicenseResultCallback( )
                            {
                                @Override
                                public void onLicensed ( )
                                {
                                    startCropProcessing( CropNRotateFragment.this );
                                }
                            } );
                        }
                    }
                    catch ( Throwable t )
                    {
                        t.printStackTrace( );
                        AnalyticsUtils.reportException( t, context );
                        AppHelpers.showError( context, logTag, t );
                    }
                }
                else
                {
                    // Non-Play builds skip licensing and start processing directly.
                    startCropProcessing( CropNRotateFragment.this );
                }
            }
        } );

        cropView = view.findViewById( android.R.id.primary );
        cropView.setRequestListener( glideListener );

        cropView.setOnTouchListener( new View.OnTouchListener( )
        {
            @Override
            public boolean onTouch ( View view, MotionEvent motionEvent )
            {
                // Any touch, even a tap with no movement, marks the active image as manually
                // changed. The event is then passed to the crop view's own handler, whose return
                // value is used.
                markCropChanged( CropNRotateFragment.this, true );

                return cropView.onTouchEvent( motionEvent );
            }
        } );

        // Add hint and press listeners for all action buttons.
        final View cropControlPanel = view.findViewById( R.id.crop_n_rotate_panel_root );
        if ( cropControlPanel != null )
        {
            Context context = requireContext( );
            Resources resources = context.getResources( );
            AppHelpers.padForNavigationBar( context, cropControlPanel );

            View rotateRight = cropControlPanel.findViewById( R.id.rotate_right );
            rotateRight.setOnClickListener( new View.OnClickListener( )
            {
                @Override
                public void onClick ( View v )
                {
                    CropNRotateFragment fragment = CropNRotateFragment.this;
                    if ( ! fragment.cropView.isReady( ) )
                    {
                        return;
                    }
                    // Rotating clears the aspect selection, so no preset ratio appears checked
                    // after the transform.
                    fragment.aspectRadioGroup.clearCheck( );
                    MyCropView cv = fragment.cropView;
                    // The angle cycles through 0, 90, 180, 270 and back to 0.
                    cv.angle = ( cv.angle + 90 ) % 360;
                    // The scale is reset to minimum with a null position so that
                    // layoutImage(false) refits the rotated image.
                    cv.setFutureManualScaleAndPosition( ( cv.futureScale = cv.minimumScale ), null );
                    cv.layoutImage( false );
                    markCropChanged( fragment, true );
                }
            } );
            TooltipCompat.setTooltipText( rotateRight, resources.getString( ( R.string.crop_hint_rotate ) ) );


            View flipHorizontal = cropControlPanel.findViewById( R.id.flip_horizontal );
            flipHorizontal.setOnClickListener( new View.OnClickListener( )
            {
                @Override
                public void onClick ( View v )
                {
                    CropNRotateFragment fragment = CropNRotateFragment.this;
                    if ( ! fragment.cropView.isReady( ) )
                    {
                        return;
                    }
                    fragment.aspectRadioGroup.clearCheck( );
                    MyCropView cv = fragment.cropView;
                    // Horizontal flip toggles bit 2 when the angle is 0 or 180 and bit 1 when it
                    // is 90 or 270. At angle 90, a flip value of 0 becomes 1.
                    cv.flip ^= ( cv.angle % 180 ) == 0 ? 2 : 1;
                    cv.setFutureManualScaleAndPosition( ( cv.futureScale = cv.minimumScale ), null );
                    cv.layoutImage( false );
                    markCropChanged( fragment, true );
                }
            } );
            TooltipCompat.setTooltipText( flipHorizontal, resources.getString( ( R.string.crop_hint_flip_horizontally ) ) );


            View flipVertical = cropControlPanel.findViewById( R.id.flip_vertical );
            flipVertical.setOnClickListener( new View.OnClickListener( )
            {
                @Override
                public void onClick ( View v )
                {
                    CropNRotateFragment fragment = CropNRotateFragment.this;
                    if ( ! fragment.cropView.isReady( ) )
                    {
                        return;
                    }
                    fragment.aspectRadioGroup.clearCheck( );
                    MyCropView cv = fragment.cropView;
                    // Vertical flip toggles the opposite bit to horizontal flip: bit 1 at 0 or
                    // 180, bit 2 at 90 or 270.
                    cv.flip ^= ( cv.angle % 180 ) == 0 ? 1 : 2;
                    cv.setFutureManualScaleAndPosition( ( cv.futureScale = cv.minimumScale ), null );
                    cv.layoutImage( false );
                    markCropChanged( fragment, true );
                }
            } );
            TooltipCompat.setTooltipText( flipVertical, resources.getString( ( R.string.crop_hint_flip_vertically ) ) );



            asp1Button = cropControlPanel.findViewById( R.id.asp1 );
            asp2Button = cropControlPanel.findViewById( R.id.asp2 );
            asp3Button = cropControlPanel.findViewById( R.id.asp3 );
            aspOriginalButton = cropControlPanel.findViewById( R.id.aspOriginal );
            // The buttons get their tags, icons and listener here, before the saved selection is
            // re-checked below.
            updateAspectButtons();
            if (  models              != null &&
                  models[ activeIndex ] != null )
            {
                CropNRotateModel activeCropModel = models[ activeIndex ];
                if (  activeCropModel.cropNRotate != null )
                {
                    // On first creation activeIndex is still 0 at this point, because the first
                    // unlocked model is chosen further down.
                    boolean hadCrop = activeCropModel.cropNRotate.hasCrop( );
                    this.hadCrop = hadCrop;
                }
            }

            int aspectSelectionId = this.aspectSelectionId;
            if ( aspectSelectionId != 0 )
            {
                RadioButton button = ( RadioButton ) cropControlPanel.findViewById( aspectSelectionId );
                if (  button != null )
                {
                    Boolean activeChange = getActiveCropChanged( );
                    // The saved button is checked while hadCrop may be true, so onCheckedChanged
                    // keeps the existing crop. The crop-changed value is saved and put back around
                    // the call.
                    button.setChecked( true );
                    setActiveCropChanged( activeChange );
                }
            }
            // Reset hadCrop flag to allow user select any other aspect.
            hadCrop = false;

            // The group is stored only after the saved selection has been restored.
            aspectRadioGroup = cropControlPanel.findViewById( R.id.asp_radio_group );
        }

        if ( savedInstanceState == null && models != null )
        {
            // Picks the first model that is neither locked nor a result: for [locked, result,
            // normal] activeIndex becomes 2. If every model is skipped, activeIndex keeps its
            // value.
            for ( int i = 0; i < models.length; )
            {
                if ( models[ i ].isLockedOrResult( ) )
                {
                    ++i;
                }
                else
                {
                    activeIndex = i;
                    break;
                }
            }
            loadModelImage( models[ activeIndex ] );
        }
        else if ( models != null )
        {
            // On recreation only the saved manual scale and position are reapplied, and
            // loadModelImage is not called in this branch.
            cropView.setFutureManualScaleAndPosition( models[ activeIndex ].cropNRotate.lastManualScale, models[ activeIndex ].cropNRotate.lastManualPoint );
        }
        if ( aspectSelectionId    != - 1 )
        {
            // This reads the field, not the local copy above. The saved button's Float tag is
            // applied as the viewport ratio without checking the button.
            RadioButton button = ( RadioButton ) aspectRadioGroup.findViewById( this.aspectSelectionId );
            if (  button != null )
            {
                Object   tag = button.getTag( );
                if (  tag instanceof Float )
                {
                    Float f = ( Float ) tag;
                    cropView.setViewportRatio( f );
                }
            }
        }

        // Registers the upload callback with the activity on every view creation.
        WaitCacheNUploadDialogFragment.setCallback( getActivity( ), uploadCallback );
    }

    /**
     * Stores the crop-changed state of the fragment's active model.
     *
     * @param cropFragment crop fragment to update
     */
    public static void markCropChanged ( final CropNRotateFragment cropFragment, @NonNull Boolean status )
    {
        Boolean[] cropChanges = cropFragment.cropChanged;
        if ( cropChanges != null )
        {
            cropChanges[ cropFragment.activeIndex ] = status;
        }
    }

    /**
     * Returns silently unless the fragment is alive, resumed and its state not yet saved, so a
     * late license callback after a pause does nothing.
     */
    public static void startCropProcessing ( final CropNRotateFragment fragment )
    {
        if ( UtilsCommon.isDead( fragment ) || ! fragment.isResumed( ) || fragment.isStateSaved( ) )
        {
            return;
        }
        fragment.markLaunched( );
        // The live crop is written into the active model before the models are handed to the
        // dialog or the next screen.
        fragment.cropView.saveCrop( fragment.models[ fragment.activeIndex ].cropNRotate );
        if ( fragment.waitForUpload )
        {
            WaitCacheNUploadDialogFragment.newInstance( fragment.getActivity( ), true, fragment.getSessionId( ), fragment.models, fragment.uploadCallback );
        }
        else
        {
            fragment.openNextScreen( );
        }
    }

    /**
     * Checks the crop state of the active model
     *
     * @return true if crop was modified manually, false otherwise
     */
    public final Boolean getActiveCropChanged ( )
    {
        Boolean[] cropChanges = this.cropChanged;
        if ( cropChanges == null )
        {
            return null;
        }

        return cropChanges[ activeIndex ];
    }

    /**
     * Marks the crop state of the active model
     *
     * @param status true if crop was modified manually, false otherwise
     */
    public final void setActiveCropChanged ( @Nullable Boolean status )
    {
        Boolean[] cropChanges = this.cropChanged;
        if ( cropChanges != null )
        {
            cropChanges[ activeIndex ] = status;
        }
    }

    /**
     * Applies custom settings to crop aspect buttons
     */
    public void setupAspectButton ( CompoundButton cropAspectBtn, float aspect )
    {
        int iconResId, hintResId;
        // The original-aspect check runs first. Otherwise the ratio picks the icon: 1.5 gives
        // horizontal, 0.75 vertical, and anything from 0.9 to 1.1 inclusive gives square.
        if ( TemplateModel.isOrigAsp( aspect ) )
        {
            iconResId = R.drawable.push_button_crop_original;
            hintResId = R.string.crop_hint_original_asp;
        }
        else if ( aspect > 1.1f )
        {
            iconResId = R.drawable.push_button_crop_hor;
            hintResId = R.string.crop_hint_horizontal;
        }
        else if ( aspect < 0.9f )
        {
            iconResId = R.drawable.push_button_crop_vert;
            hintResId = R.string.crop_hint_vertical;
        }
        else
        {
            iconResId = R.drawable.push_button_crop_square;
            hintResId = R.string.crop_hint_square;
        }

        Context context = cropAspectBtn.getContext( );

        Drawable icon;
        // Each call wraps a newly fetched drawable with a tint. Without an accent tint list it
        // uses the panel_action_icon_selector color.
        if ( tintList == null )
        {
            Drawable iconRaw = ContextCompat.getDrawable( context, iconResId );

            ColorStateList iconTint = ResourcesCompat.getColorStateList( context.getResources( ), R.color.panel_action_icon_selector, context.getTheme( ) );
            icon = DrawableCompat.wrap( iconRaw );
            icon.setTintList( iconTint );
        }
        else
        {
            Drawable iconRaw = ContextCompat.getDrawable( context, iconResId );
            icon = DrawableCompat.wrap( iconRaw );
            icon.setTintList( tintList );
        }

        // The aspect is boxed into a Float tag, which onCheckedChanged and onViewCreated later
        // read back.
        cropAspectBtn.setTag( aspect );

        cropAspectBtn.setButtonDrawable( icon );
        cropAspectBtn.setOnCheckedChangeListener( this );
        cropAspectBtn.setVisibility( View.VISIBLE );

        TooltipCompat.setTooltipText( cropAspectBtn, context.getString( hintResId ) );
    }

    /**
     * Uses the scale and position of models[activeIndex] but shows the given model, so callers
     * pass the active model.
     */
    public void loadModelImage ( CropNRotateModel model )
    {
        // With no models or no view, the transition is resumed anyway so the screen does not stay
        // frozen.
        if ( UtilsCommon.isEmpty( models ) || cropView == null )
        {
            resumePostponedTransition( );

            return;
        }
        // Result models return without loading and without resuming the transition.
        if ( model.isResult( ) )
        {
            return;
        }
        // Locks on the class object, so all instances share one lock around setImage.
        synchronized ( CropNRotateFragment.class )
        {
            cropView.setFutureManualScaleAndPosition( models[ activeIndex ].cropNRotate.lastManualScale, models[ activeIndex ].cropNRotate.lastManualPoint );
            cropView.setImage( model, postponedTransition );
            // Only the first load marks the image as unchanged. A value that is already true or
            // false is kept.
            if ( getActiveCropChanged( ) == null )
            {
                setActiveCropChanged( false );
            }
        }
    }

    public void updateAspectButtons ( )
    {
        // All four buttons are hidden first and then only the ones for the active index are shown
        // again.
        asp1Button.setVisibility( View.GONE );
        asp2Button.setVisibility( View.GONE );
        asp3Button.setVisibility( View.GONE );
        aspOriginalButton.setVisibility( View.GONE );

        int index = this.activeIndex;
        float[] aspects = template.getAspectOrLast( index );
        int     length  = aspects.length;

        // Aspects {1, 0.75} show asp1 and asp2. Aspects {0.75} show aspOriginal and asp1 in
        // original mode, and no buttons at all otherwise.
        boolean isOriginalAsp = template.isOriginalAsp( ) && length > 0 && ! TemplateModel.isOrigAsp( aspects[ 0 ] );
        if (  isOriginalAsp )
        {
            setupAspectButton( aspOriginalButton, 0f );
            if ( length == 1 )
            {
                setupAspectButton( asp1Button, aspects[ 0 ] );
            }
        }

        if ( length > 1 )
        {
            setupAspectButton( asp1Button, aspects[ 0 ] );
            setupAspectButton( asp2Button, aspects[ 1 ] );
        }

        if ( length > 2 )
        {
            setupAspectButton( asp3Button, aspects[ 2 ] );
        }
    }

    /**
     * Called after the image loads or fails, after an early exit from loadModelImage, and from
     * onDestroy. The flag keeps it from resuming twice.
     */
    public final void resumePostponedTransition ( )
    {
        if ( UtilsCommon.isDead( this ) )
        {
            return;
        }
        if ( postponedTransition )
        {
            ActivityCompat.startPostponedEnterTransition( getActivity( ) );
            postponedTransition = false;
        }
    }

    @SuppressLint ( "StaticFieldLeak" )
    @TargetApi( 17 )
    public final void openNextScreen ( )
    {
        if ( UtilsCommon.isDead( this ) ) return;

        final Activity context = requireActivity( );

        // The analytics thread is started before branching and gets the current models and
        // cropChanged arrays.
        new Thread( new AnalyticsPhotoCropEventRunnable( context, template, models, cropChanged ),
                    "VM-CropNRF." +
                    "Evnt" ).start( );

        ComponentName callingActivity = context.getCallingActivity( );
        // getCallingActivity is non-null only when this activity was started for a result.
        if ( callingActivity != null ) // started for result - return the crop
        {
            if ( template instanceof ConstructorModel )
            {
                final Context appContext = requireContext( );
                ToolbarActivity activity = ( ToolbarActivity ) requireActivity( );
                // Constructor templates show progress and run CreateCroppedTask tied to this
                // fragment's lifecycle, and CreateCroppedCallback handles its result.
                activity.setProgressVisible( true );

                String tag = ( ( ConstructorModel ) template ).getCroppedSourceFilename( );
                Log.i( logTag, "Start executeAsync to prepare cropped original and face detect" );
                KtUtils.INSTANCE.executeAsyncOnLifecycle( "CreateCropped",
                                                          this,
                                                          new CreateCroppedTask( this, appContext, tag ),
                                                          new CreateCroppedCallback( this, activity, appContext ) );
            }
            else
            {
                Intent result = new Intent( );
                result.putExtra( CropNRotateModel.TAG, models );
                context.setResult( Activity.RESULT_OK, result );
                context.finish( );
            }
        }
        else
        {
            final Context appContext = getContext( );
            final double sessionId = getSessionId( );

            Activity  activity  = getActivity( );
            if ( activity instanceof UploaderSensitiveActivity )
            {
                ( ( UploaderSensitiveActivity ) activity ).markLaunched( );
            }

            TemplateModel localTemplate = template;
            long id = localTemplate.id;
            // The template id picks the destination. One id opens the doll screen with only the
            // first model, another starts retouch processing and the similar-result screen, and
            // any other id starts apply processing and the result screen. All three use request
            // code 2001.
            if ( id == 900000008L )
            {
                CropNRotateModel model = models[ 0 ];
                Intent intent = new Intent( appContext, Utils.shouldHoldPortrait( appContext ) ? DollActivityPortrait.class : DollActivity.class );
                Bundle extraParams = localTemplate.extraParams;
                if ( extraParams != null )
                {
                    intent.putExtras( extraParams );
                }
                intent.putExtra( TemplateModel.EXTRA, localTemplate );
                intent.putExtra( CropNRotateModel.TAG, model );
                intent.putExtra( AdType.EXTRA, ( Parcelable ) AdType.NONE );
                intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                ToolbarActivity.withThemeExtra( getActivity( ), intent );
                startActivityForResult( intent, 2001 );
            }
            else if ( localTemplate != null && id == 900000001L )
            {
                // Removes the sticky ProcessingSimilarResultEvent before processing starts, so an
                // event left from an earlier run is not delivered to the new screen.
                EventBus.getDefault( ).removeStickyEvent( ProcessingSimilarResultEvent.class );
                OpeProcessor.startRetouchProcessing( appContext, sessionId, template, models );
                Intent intent = new Intent( appContext,
                                            Utils.shouldHoldPortrait( appContext ) ? SimilarResultActivityPortrait.class : SimilarResultActivity.class );
                intent.putExtra( "session_id", sessionId );
                intent.putExtra( TemplateModel.EXTRA, template );
                intent.putExtra( CropNRotateModel.TAG, models );
                intent.putExtra( AdType.EXTRA, ( Parcelable ) AdType.NONE );
                ToolbarActivity.withThemeExtra( getActivity( ), intent );
                startActivityForResult( intent, 2001, Utils.createActivityOptions( context, null ) );
            }
            else
            {
                OpeProcessor.startApplyProcessing( appContext, sessionId, localTemplate, models );
                Intent intent = ResultActivity.newIntent( appContext,
                                                             sessionId,
                                                             template,
                                                             models,
                                                             AdType.NONE,
                                                             false );
                ToolbarActivity.withThemeExtra( getActivity( ), intent );
                startActivityForResult( intent, 2001 );
            }
        }
    }

    @Override
    public void onActivityResult ( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        // RESULT_FIRST_USER from the next screen closes this activity too, while other results
        // leave the user on the crop screen.
        if (  requestCode == 2001 &&
              resultCode   == Activity.RESULT_FIRST_USER )
        {
            getActivity( ).finish( );
        }
    }

    @Override
    public void provideIcon ( @NonNull PlusControl.ResSetter control )
    {
        control.setIcon(R.drawable.ic_forward_crop, R.string.editor_hint_apply);
    }

    /**
     * Sends one photo_crop event per model. The image size comes first from the source, then from
     * the recent-images database, and finally from a blocking Glide size request, which must run
     * off the main thread.
     */
    public static class AnalyticsPhotoCropEventRunnable
            implements Runnable
    {
        public final Context        appContext;
        public final TemplateModel  template;
        public final Boolean[]      cropChanged;
        public final CropNRotateModel[] models;
        public RequestBuilder < Size >   glideRequestBuilder;
        public RecentImageSource recentImageSource;

        public AnalyticsPhotoCropEventRunnable ( Context  context,
                                                 TemplateModel template, CropNRotateModel[] models,
                                                 Boolean[] cropChanged )
        {
            // Keeps only the application context, so the thread holds no activity reference.
            appContext       = context.getApplicationContext( );
            this.template    = template;
            this.models      = models;
            this.cropChanged = cropChanged;
        }


        @Override
        public void run ( )
        {
            CropNRotateModel model;
            for ( int i = 0, modelsLength = models.length; i < modelsLength; i++ )
            {
                model = models[ i ];
                float[] aspects = template.getAspectInMaxPhoto( i );
                Size size = null;
                try
                {
                    size = model.cropNRotate == null
                           ? null
                           : model.uriPair.source.size;
                }
                catch ( Throwable ignore )
                {
                    ignore.printStackTrace( );
                    AnalyticsUtils.reportException( ignore, appContext );
                }
                // A zero or negative dimension counts as an unknown size, so the next source is
                // tried.
                if ( size == null || size.width <= 0 || size.height <= 0 )
                {
                    try
                    {
                        if ( recentImageSource == null )
                        {
                            recentImageSource = RecentImageSource.getInstance( appContext );
                        }
                        SizedImageUri original = recentImageSource.getOriginalImage( model.uriPair.source.uri );
                        size = original == null
                               ? null
                               : original.size;
                    }
                    catch ( Throwable ignore )
                    {
                        ignore.printStackTrace( );
                        AnalyticsUtils.reportException( ignore, appContext );
                    }
                }
                if ( size == null || size.width <= 0 || size.height <= 0 )
                {
                    try
                    {
                        if ( glideRequestBuilder == null )
                        {
                            glideRequestBuilder = GlideUtils.sizeRequest( appContext );
                        }

                        // Prefers the cached Uri when it is not empty and falls back to the source
                        // Uri otherwise.
                        Object model_ = UtilsCommon.isEmptyUri( model.uriPair.cache )
                                        ? model.uriPair.source.uri
                                        : model.uriPair.cache;
                        // Each request clones the shared builder before load, so earlier loads do
                        // not change it.
                        RequestBuilder < Size > request = glideRequestBuilder.clone( ).load( model_ );
                        RequestFutureTarget < Size > future = ( RequestFutureTarget < Size > ) request.submit( );
                        size = future.get( );
                        if ( size == null || size.width <= 0 || size.height <= 0 )
                        {
                            size = null;
                        }
                    }
                    catch ( Throwable ignore )
                    {
                        ignore.printStackTrace( );
                        AnalyticsUtils.reportException( ignore, appContext );
                        size = null;
                    }
                }
                RectF crop = model.cropNRotate.cropRect;
                if ( crop == null )
                {
                    if ( size == null )
                    {
                        crop = null;
                    }
                    else
                    {
                        // With no stored crop, a default crop is computed from the allowed aspect
                        // chosen for the image size.
                        float aspect = aspects[ Utils.findClosestAspectIndex( aspects, size.width, size.height ) ];
                        crop = Utils.computeCropRect( size, aspect );
                    }
                }

                Integer rotation = model.cropNRotate.rotateDegrees;
                String actualAspect;
                if ( size == null || crop == null )
                {
                    actualAspect = "null";
                }
                else
                {
                    float width = crop.width( ) * size.width;
                    float height = crop.height( ) * size.height;
                    // At 90 or 270 degrees width and height swap. A crop of 0.5 by 1 on a
                    // 4000x3000 image is 2000x3000, or 0.667, which becomes 1.5 after a quarter
                    // turn and is then snapped to an allowed aspect.
                    float aspect = rotation % 180 == 0 ? width / height : height / width;
                    aspect = aspects[ Utils.findClosestNonZeroIndex( aspects, aspect ) ];
                    actualAspect = aspect < 1
                                    ? "portrait"
                                    : aspect > 1
                                      ? "landscape"
                                      : "square";
                }

                Boolean cropChanged = this.cropChanged[ i ];
                // Null becomes "auto", false becomes "default" and true becomes "manual".
                String cropMode = cropChanged == null
                                  ? "auto"
                                  : cropChanged
                                    ? "manual"
                                    : "default";

                String localId = Utils.uriToMd5(appContext, model.uriPair.source.uri);

                int flip = model.cropNRotate.flip;
                if ( crop == null )
                {
                    // A missing crop is reported as the whole image, [0;0;1;1].
                    crop = new RectF( 0f, 0f, 1f, 1f );
                }
                else
                {
                    Utils.clampAndRoundRect( crop );
                }
                // Writes the rotation as three digits, then bit 2 and bit 1 of the flip value:
                // rotation 90 with flip 2 gives "090_1_0".
                String rotationAndFlip = String.format( Locale.US, "%1$03d_%2$d_%3$d",
                                                        rotation == null ? 0 : rotation,
                                                        ( flip & 2 ) != 0 ? 1 : 0,
                                                        ( flip & 1 ) != 0 ? 1 : 0 );
                VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager( appContext );
                EventParams.Builder builder = EventParams.builder( );
                builder.add( "position", Integer.toString( i ) );
                builder.add( "aspect", actualAspect );
                builder.add( "crop", "[" + crop.left + ";" + crop.top + ";" + crop.right + ";" + crop.bottom + "]" );
                builder.add( "rotationAndFlip", rotationAndFlip );
                builder.add( "cropMode", cropMode );
                builder.add( "localId", localId );
                manager.sendEvent( "photo_crop", builder.getParams( ), false );
            }
        }
    }

    /**
     * Removes a Uri from the recent images. It does nothing once the fragment is dead, because it
     * needs the fragment's context, and any exception is only logged.
     */
    public class RecentCleaner
            implements Runnable
    {
        public final Uri uri;

        public RecentCleaner ( Uri uri )
        {
            this.uri = uri;
        }

        @Override
        public void run ( )
        {
            if ( UtilsCommon.isDead( CropNRotateFragment.this ) )
            {
                return;
            }
            try
            {
                RecentImageSource recentImageSource = RecentImageSource.getInstance( getContext( ) );
                recentImageSource.removeRecent( uri );
            }
            catch ( Throwable t )
            {
                Log.e( "RecentCleaner", "url:" + uri, t );
            }
        }
    }
}
