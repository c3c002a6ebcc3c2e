/*
 * Shows a screen where the user types an input value and presses a button to get a code from
 * AuthCodeGenerator in a second field. onCreate reads a default input from the attached plugin, if
 * there is one. onCreateView then inflates the layout, fills the input field with that default and
 * wires the button. The input and output fields are looked up by the username and password view
 * ids, so the layout reuses those ids for this screen.
 */
package app.auth;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import se.evrivik.lib.menu.BasePluginFragment;
import se.evrivik.lib.menu.LayoutIds;
import se.evrivik.lib.menu.ViewIds;
import se.evrivik.lib.mfr.plugin.MfrAuthGeneratorPlugin;

public class AuthGeneratorFragment extends BasePluginFragment<MfrAuthGeneratorPlugin>
{
    private TextView inputField;

    private TextView outputField;

    private Button generateButton;

    /**
     * The plugin's default text, set in onCreate before the view exists; it stays null without a
     * plugin, which leaves the input field empty.
     */
    private String defaultInput;


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View contentView = inflater.inflate( LayoutIds.auth_generator, container, false );
        inputField = contentView.findViewById( ViewIds.username );
        outputField = contentView.findViewById( ViewIds.password );
        generateButton = contentView.findViewById( ViewIds.generate_button );

        // Setup the generate button
        if( inputField != null && outputField != null )
        {
            inputField.setText( defaultInput );
            // The click listener is attached only when both text fields were found in the layout.
            generateButton.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // On empty input, focus moves back to the input field and hashValue stays
                    // null, so setting it clears any code shown from an earlier press.
                    String hashValue = null;
                    if( TextUtils.isEmpty( inputField.getText() ) )
                        inputField.requestFocus();
                    else
                        hashValue = AuthCodeGenerator.generateCode( inputField.getText() );
                    outputField.setText( hashValue );
                }
            } );
        }

        // Finally return the built view
        return contentView;
    }

    /**
     * onCreate runs before onCreateView, so defaultInput is set by the time the input field is filled.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        final MfrAuthGeneratorPlugin plugin = getPlugin();
        if( plugin != null )
            defaultInput = plugin.getDefaultText();
    }
}
