package com.cyrerio.mcommerce.categoria;

/**
 * Named only by a field of CategoriaSliderFragment that stays null; categories are listed by
 * CategoriaListAdapter.
 */
public class CategoriaExpandableListAdapter {
}
