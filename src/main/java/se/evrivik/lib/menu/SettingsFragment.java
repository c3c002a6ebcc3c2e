/*
 * Shows and edits the application settings held by FeedbackConfig. onCreate builds the presenter
 * and a view model scoped to this fragment. It fills the view model from the stored config on
 * first creation, or from the saved state after recreation. onCreateView lets the presenter bind
 * the layout to both. shouldSave validates the entries through the presenter and, on success,
 * writes the whole config; SavableFragment uses that result to decide whether to leave the screen.
 */
package se.evrivik.lib.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import se.evrivik.lib.mfr.plugin.SettingsPlugin;

/**
 * This class displays and allows the user to edit application settings.
 *
 * The {@link FeedbackConfig} class represents the methods and persistent state
 * that underpins the screen displayed and managed by this class.
 */
public class SettingsFragment extends SavableFragment<SettingsPlugin>
{
    private FeedbackConfig.SettingsPresenter presenter;
    private FeedbackConfig.SettingsViewModel viewModel;

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState)
    {
        final View v = inflater.inflate(LayoutIds.settings_fragment, container, false);
        final FeedbackConfig config = FeedbackConfig.getInstance();

        // The presenter and view model are created in onCreate, which runs before this.
        this.presenter.bindView(config, this.viewModel, v, inflater);
        return v;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        this.presenter.clearListeners();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        this.presenter.refreshRingtone();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Edits not yet saved, held by the view model, go into the bundle and come back through
        // restoreFrom in onCreate.
        this.viewModel.saveTo(outState);
    }

    @Override
    public boolean shouldSave()
    {
        final FeedbackConfig config = FeedbackConfig.getInstance();

        // The config is written and true returned only when validation succeeds; false keeps the
        // fragment open.
        if (this.presenter.validateAndSave(config))
        {
            config.saveAll(MfrApplication.getInstance());
            return true;
        } else
        {
            return false;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final SettingsPlugin plugin = this.getPlugin();
        final boolean showDisclosure;

        if (plugin != null)
        {
            showDisclosure = plugin.getShowContactInfo();
            // The plugin's title is set on the host's navigation.
            this.getHostSettings().setTitle(plugin.getTitle());
        } else
        {
            // Without a plugin the disclosure is shown by default.
            showDisclosure = true;
        }

        this.presenter = new FeedbackConfig.SettingsPresenter(
                this.getActivity(),
                null,
                null,
                showDisclosure,
                true
        );

        final MfrApplication application = MfrApplication.getInstance();

        // The view model is scoped to this fragment and created through the factory built on the
        // application.
        this.viewModel = new ViewModelProvider(
                this,
                new ViewModelProvider.AndroidViewModelFactory(application)
        ).get(FeedbackConfig.SettingsViewModel.class);

        // First creation loads the stored settings; after recreation the bundle's values are used,
        // so edits not yet saved are kept.
        if (savedInstanceState == null)
        {
            final FeedbackConfig config = FeedbackConfig.getInstance();

            config.loadAll(application);
            this.viewModel.loadFrom(config);

        } else
        {
            this.viewModel.restoreFrom(savedInstanceState);
        }
    }
}
