package ar.com.garravex.infinito.activities.recargas;

/**
 * ReSimple extraction "RS Extra" (form 11): the same form as the ReSimple top-up; the article
 * passed in the intent tells the server which operation it is.
 */
public class RecargaReSimpleExtraccionActivity extends RecargaReSimpleActivity {
}
