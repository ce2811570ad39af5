package es.weldenex.recmemberme.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import es.weldenex.recmemberme.fragments.RecmemberFragment;
import es.weldenex.recmemberme.models.TemplateModel;

import java.util.List;

/**
 * Controlador de los fragments para editar los recmems
 */
public class RecmemberFragmentPagerAdapter extends FragmentPagerAdapter {

    public List<TemplateModel> templates;
    /**
     * The page count is set independently of the templates list. getItem indexes templates by
     * position, so the list needs at least numItemsPager entries.
     */
    public int numItemsPager;

    /**
     * Constructor del adapter de la pager
     *
     * @param fm                gestor de los fragmentos a pintar
     * @param newNumItemsPager  numero de items a pintar
     * @param newTemplates      lista de las plantillas que se usaran en la pager
     */
    public RecmemberFragmentPagerAdapter(FragmentManager fm, int newNumItemsPager, List<TemplateModel> newTemplates) {
        super(fm);

        //Incluimos los elementos que compondran la pager y la collecion de datos
        this.numItemsPager = newNumItemsPager;
        this.templates = newTemplates;
    }

    /**
     * Metodos redefinidos pq nos de el numero de items
     */
    @Override
    public int getCount() {
        return this.numItemsPager;
    }

    /**
     * Método para obtener el fragment de la collección.
     */
    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it holds no fragment for the position yet.
        // Each page is built from the template at the same index.
        return RecmemberFragment.newInstance(position, templates.get(position).getPathThumb(),
                templates.get(position).getIsFree(), templates.get(position).getPathTemplate(),
                templates.get(position).getVisualization());
    }
}
