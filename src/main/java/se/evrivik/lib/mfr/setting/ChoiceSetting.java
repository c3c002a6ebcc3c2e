/*
 * Stores one string choice under a preference key and renders it either as a radio-button list or
 * as a dropdown spinner. The setting keeps the persisted value: load reads it with the constructor
 * default as fallback, and save writes it back. A ChoiceModel holds the on-screen value in live
 * data and can copy it to and from a Bundle. createView picks a holder class from the model's
 * style and inflates it. Each holder reads and writes the selection only through the model, so all
 * views built on one model show the same value.
 */
package se.evrivik.lib.mfr.setting;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import java.util.Objects;

import se.evrivik.lib.menu.DrawableIds;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.PrefixedPreferences;
import se.evrivik.lib.menu.ViewIds;

/**
 * A choice preference holding a single string value.
 * Its UI state is held by a {@link ChoiceSetting.ChoiceModel}.
 */
public class ChoiceSetting extends ListSetting
{
   /**
    * Used by load as the fallback when the preference key is absent, and as the starting value
    * before any load.
    */
   private final String defaultValue;

   private String value;

   public ChoiceSetting( final String key, final String defaultValue )
   {
      super( key );
      this.defaultValue = defaultValue;
      value = defaultValue;
   }

    /**
     * Replaces the in-memory value. Any value set earlier with setValue is discarded.
     */
    @Override public void load( final PrefixedPreferences prefs )
    {
        value = prefs.getString( getKey(), defaultValue );
    }

    /**
     * Writes the current value as it stands, which may be the default if load was never called.
     */
    @Override public void save( final PrefixedPreferences prefs )
    {
        prefs.putString( getKey(), value );
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( final String value )
    {
        this.value = value;
    }

    @NonNull public RadioGroupHolder createView( @NonNull final ChoiceSetting.ChoiceModel model, @NonNull final LayoutInflater inflater, @Nullable final ViewGroup contentView )
    {
        final RadioGroupHolder holder;
        // DropdownHolder extends RadioGroupHolder, so both branches can share the declared return
        // type and the single inflate call below.
        switch( model.getStyle() )
        {
        case DROPDOWN:
            // A Dropdown/Spinner style selector widget.
            holder = new DropdownHolder( model );
            break;
        case RADIO_GROUP:
            // A group of radiobuttons.
            holder = new RadioGroupHolder( model );
            break;
        default:
            // Not recognized style!
            holder = null;
        }
        holder.inflate( inflater, contentView );
        return holder;
    }

    /**
    * Possible {@link ChoiceSetting} presentation styles.
    */
    public enum ChoiceStyle
    {
       /**
        * Presents the available choices in a dropdown menu.
        */
       DROPDOWN,

       /**
        * Presents the available choices in a group of radio buttons, all visible
        * simultaneously.
        */
       RADIO_GROUP
   }

   /**
    * A view model object for a ChoiceSetting.
    */
   public static class ChoiceModel extends ChoiceSetting.ListViewModel
   {
        /**
         * Holds the selection shown on screen, separate from the persisted value in the enclosing
         * setting. It starts with no value until setValue or restore fills it.
         */
        protected final MutableLiveData< String > liveValue = new MutableLiveData<>();

        /**
         * Fixed for the model's lifetime. createView reads it to choose between the two holder
         * classes.
         */
        private final ChoiceSetting.ChoiceStyle style;

       /**
        * Create a new choice setting view model with default style
        * { @link ChoiceSetting.ChoiceStyle#RADIO_GROUP }
        *
        * @param application A reference to the application object.
        */
       public ChoiceModel( @NonNull final Application application )
       {
          this( application, ChoiceSetting.ChoiceStyle.RADIO_GROUP );
       }

       /**
        * Create a new choice setting view model with a specified style
        * { @link ChoiceSetting.ChoiceStyle }
        *
        * @param application A reference to the application object.
        * @param style       The style to use for this view.
        */
       public ChoiceModel( @NonNull final Application application, final ChoiceSetting.ChoiceStyle style )
       {
          super( application );
          this.style = style;
       }

       /**
        * @return The currently selected option value.
        */
       public String getValue()
       {
          return liveValue.getValue();
       }

       public ChoiceSetting.ChoiceStyle getStyle()
       {
          return style;
       }

       public void setValue( final String value )
       {
           setValueSafely( liveValue, value );
       }

        /**
         * The Bundle entry is applied only if present, so a missing key keeps whatever value the
         * model already has.
         */
        @Override public void restore( @NonNull final Bundle savedState, final String key )
        {
            super.restore( savedState, key );
            if( savedState.containsKey( key ) )
                setValue( savedState.getString( key ) );
        }

        /**
         * Writes the value even when it is null, and under the same key that restore reads.
         */
        @Override public void save( @NonNull final Bundle savedState, final String key )
        {
            super.save( savedState, key );
            savedState.putString( key, getValue() );
        }
    }

    /**
     * Shows the items as checkable rows. The checked row is the one whose key equals the model's
     * value, and a tap stores the tapped row's key.
     */
    public static class RadioGroupHolder extends ListSetting.ListSettingView< ChoiceSetting.ChoiceModel >
    {
        public RadioGroupHolder( final ChoiceSetting.ChoiceModel model )
        {
            super( model );
        }

        public boolean matchesValue( final String testValue )
        {
            for( final ListSetting.Item item : viewModel.getItems() )
            {
                if( item.key.equals( getValue() ) )
                    return true;
            }
            viewModel.setValue( testValue );
            return false;
        }

        @Override protected int getCheckIconResId()
        {
            return DrawableIds.ICON_CHECK;
        }

        /**
         * Compared against the model's value, so exactly the rows whose key equals the current
         * selection show the check icon.
         */
        @Override protected boolean isChecked( final String key )
        {
            return key.equals( getValue() );
        }

        /**
         * Each row carries its item key as its view tag. The key becomes the new value, the checks
         * are redrawn, and listeners are then told of the change.
         */
        @Override public void onClick( final View v )
        {
            setValue( ( (CheckedTextView) v ).getTag().toString() );
            notifyChanged();
        }

        /**
         * Updates the model first so that refreshChecks, which reads the value back from the
         * model, redraws against the new selection.
         */
        public void setValue( final String value )
        {
            viewModel.setValue( value );
            refreshChecks();
        }

        public String getValue()
        {
            return viewModel.getValue();
        }
    }

    /**
     * Replaces the radio rows with a Spinner backed by an OptionAdapter. Checking the selection
     * becomes moving the spinner to the item whose key matches the model value.
     */
    public static class DropdownHolder extends ChoiceSetting.RadioGroupHolder
   {
      private OptionAdapter optionAdapter;

      private Spinner spinner;

      public DropdownHolder( final ChoiceSetting.ChoiceModel model )
      {
         super( model );
      }

       /**
        * Does not call the parent's inflate. The spinner inflated here is the holder's whole view.
        */
       @Override public void inflate( @NonNull final LayoutInflater inflater, @Nullable final ViewGroup contentView )
       {
            spinner = (Spinner) Setting.SettingView.inflateItem( inflater, LayoutIds.setting_spinner, contentView );
            optionAdapter = new OptionAdapter( spinner.getContext() );
            optionAdapter.addAll( viewModel.getItems() );
            spinner.setAdapter( optionAdapter );
            spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
            {
               @Override public void onItemSelected( final AdapterView< ? > parent, final View view, final int position, final long id )
               {
                  final ListSetting.Item item = optionAdapter.getItem( position );
                  // Programmatic calls to setSelection from selectCurrentOption also arrive here.
                  // Skipping an unchanged key stops those from storing the value again and from
                  // reporting a change the user did not make.
                  if( !Objects.equals( getValue(), item.key ) )
                  {
                     setValue( item.key );
                     notifyChanged();
                  }
               }

                // Clears the model value. Unlike onItemSelected, this path does not call
                // notifyChanged.
                @Override public void onNothingSelected( final AdapterView< ? > parent )
               {
                  setValue( null );
               }
            } );

            selectCurrentOption();
         }

      /**
       * The null check covers the case where items change before inflate has created the adapter.
       * Refilling the adapter is followed by reselecting, because the matching item's position may
       * have moved.
       */
      @Override protected void onItemsChanged()
      {
         super.onItemsChanged();
         if( optionAdapter != null )
         {
            optionAdapter.clear();
            optionAdapter.addAll( viewModel.getItems() );
            optionAdapter.notifyDataSetChanged();
            selectCurrentOption();
         }
      }

      /**
       * A spinner has no check marks, so redrawing the checks means moving the spinner to the
       * current value.
       */
      @Override protected void refreshChecks()
      {
         selectCurrentOption();
      }

      /**
       * Needs inflate to have run, since it reads optionAdapter and spinner. It moves the spinner
       * only when a matching item is not already selected. If no item's key equals the value, the
       * spinner is left where it is. Example: for keys a, b and c with value "c" and the spinner
       * at 0, it calls setSelection(2).
       */
      private void selectCurrentOption()
      {
         for( int i = 0; i < optionAdapter.getCount(); ++i )
         {
            if( Objects.equals( optionAdapter.getItem( i ).key, this.getValue() ) && spinner.getSelectedItemPosition() != i )
            {
               spinner.setSelection( i );
               break;
            }
         }
      }
   }

    /**
     * Shows each item's label in both the closed spinner and its dropdown list, using separate
     * layouts for the two.
     */
    public static class OptionAdapter extends ArrayAdapter< ListSetting.Item >
    {
        public OptionAdapter( @NonNull final Context context )
        {
            super( context, LayoutIds.setting_spinner_item );
            setDropDownViewResource( LayoutIds.setting_spinner_dropdown );
        }

        /**
         * Overwrites whatever text the base adapter bound with the item's label field.
         */
        private void bindText( final int position, final TextView textView )
        {
            textView.setText( getItem( position ).label );
        }

        @NonNull @Override public View getDropDownView( final int position, @Nullable final View recycledView,
                                                        @NonNull final ViewGroup parent )
        {
            final View rv = super.getDropDownView( position, recycledView, parent );
            // Works both when the layout root is itself the TextView and when the text sits in a
            // child with id choice_text.
            final TextView textView = rv instanceof TextView ? (TextView) rv : rv.findViewById( ViewIds.choice_text );
            bindText( position, textView );
            return rv;
        }

        @NonNull @Override public View getView( final int position, @Nullable final View recycledView,
                                                @NonNull final ViewGroup parent )
        {
            final View rv = super.getView( position, recycledView, parent );
            final TextView textView = rv instanceof TextView ? (TextView) rv : rv.findViewById( ViewIds.choice_text );
            bindText( position, textView );
            return rv;
        }
    }
}
