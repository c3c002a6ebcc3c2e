package se.evrivik.lib.mfr.setting;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.lifecycle.MutableLiveData;

import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.PrefixedPreferences;
import se.evrivik.lib.menu.ViewIds;

public class TextSetting extends Setting
{
   /**
    * Used as the fallback in load when the key is missing, and as the initial value.
    */
   private final String defaultValue;

   private String value;

   public TextSetting( final String key, final String defaultValue )
   {
      super( key );
      this.defaultValue = defaultValue;
      value = defaultValue;
   }

    @Override public void load( final PrefixedPreferences prefs )
    {
        value = prefs.getString( getKey(), defaultValue );
    }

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

   /**
    * Builds a new holder for the given model and inflates it into the container before returning
    * it.
    */
   public TextHolder createView( @NonNull final TextSetting.TextModel model, @NonNull final LayoutInflater inflater, @NonNull final ViewGroup contentView  )
   {
      final TextSetting.TextHolder holder = new TextSetting.TextHolder( model );
      holder.inflate( inflater, contentView );
      return holder;
   }

    /**
     * Inflates the row, sets the label from the model's hint and the field's input type from the
     * model, and keeps the model updated on each text change.
     */
    public static class TextHolder extends SettingView implements TextWatcher, View.OnClickListener
    {
        private final TextModel model;
        private View view;
        private EditText editText;

        public TextHolder( final TextModel model )
        {
            this.model = model;
        }

        /**
         * True when the model's value is null or the empty string.
         */
        public boolean isEmpty()
        {
            return TextUtils.isEmpty( model.getValue() );
        }

        /**
         * Runs after every change to the field, including the one caused by updateText. So filling
         * the field from the model also writes the model back and notifies listeners.
         */
        @Override public void afterTextChanged( final Editable s )
        {
            model.setValue( s.toString() );
            notifyChanged();
        }

        @Override public void beforeTextChanged( final CharSequence s, final int start, final int count, final int after )
        {
        }

        public String getText()
        {
            return model.getValue();
        }

        /**
         * The listener is attached before updateText runs, so the first fill of the field already
         * passes through afterTextChanged.
         */
        @Override public void inflate( @NonNull final LayoutInflater inflater, @Nullable final ViewGroup contentView )
        {
            view = inflateItem( inflater, getLayoutId(), contentView );
            view.setOnClickListener( this );

            TextView tv = view.findViewById( ViewIds.SETTING_LABEL );
            // The hint view is optional in the layout. The edit field with id text_field must be
            // present and must be an EditText.
            if( tv != null )
                tv.setText( model.getHint() );

            tv = view.findViewById(ViewIds.text_field );
            editText = (EditText) tv;
            editText.setInputType( model.getInputType() );
            editText.addTextChangedListener( this );

            updateText();
        }

        /**
         * Subclasses can override this to use a different row layout, as long as it still holds
         * the text_field view.
         */
        protected int getLayoutId()
        {
            return LayoutIds.setting_text;
        }

        /**
         * Lets a tap anywhere on the row start editing rather than only a tap on the field itself.
         */
        @Override public void onClick( final View v )
        {
            editText.requestFocus();
            final InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
            imm.showSoftInput( editText, InputMethodManager.SHOW_FORCED );
        }

        @Override public void onTextChanged( final CharSequence s, final int start, final int before, final int count )
        {
        }

        /**
         * Does nothing before inflate. Afterwards, setting the text triggers afterTextChanged,
         * which stores the same value back into the model.
         */
        protected void updateText()
        {
            if( editText != null )
                editText.setText( model.getValue() );
        }
    }

   /**
    * Holds the edit field's text as live data, plus the hint and input type applied when the row
    * is inflated. Later changes to the hint or input type do not affect a row that is already
    * inflated.
    */
   public static class TextModel extends SettingViewModel
   {
        private final MutableLiveData< String > liveValue = new MutableLiveData<>();

        private String hint;

        private int inputType;

        /**
         * No hint and input type 0.
         */
        public TextModel( final Application application )
        {
            this( application, (String) null, 0 );
        }

        public TextModel( final Application application, final String hint, final int inputType )
        {
            super( application );
            setHint( hint );
            setInputType( inputType );
        }

        public TextModel( final Application application, @StringRes final int hintId, final int inputType )
        {
            super( application );
            setHintRes( hintId );
            setInputType( inputType );
        }

        public int getInputType()
        {
            return inputType;
        }

        public void setInputType( final int inputType )
        {
            this.inputType = inputType;
        }

        public String getHint()
        {
            return hint;
        }

        /**
         * Resolves the string resource through the application, so the stored hint is plain text.
         */
        public void setHintRes( @StringRes final int resId )
        {
            setHint( getApplication().getString( resId ) );
        }

        public void setHint( final String hint )
        {
            this.hint = hint;
        }

        public String getValue()
      {
         return liveValue.getValue();
      }

        public void setValue( final String value )
        {
            setValueSafely( liveValue, value );
        }

        /**
         * The value changes only when the Bundle has the key, so an absent entry leaves the
         * current text in place.
         */
        public void restoreState( @NonNull final Bundle savedState, final String stateKey )
        {
            if( savedState.containsKey( stateKey ) )
                setValue( savedState.getString( stateKey ) );
        }

        /**
         * Stores the value even when it is null. restoreState then sees the key and restores null.
         */
        public void saveState( @NonNull final Bundle outState, final String stateKey )
        {
            outState.putString( stateKey, getValue() );
        }
    }
}
