/*
 * Shows ClienteRelevamiento records as list rows, each with three actions, and filters them by
 * text. The full list is kept in clienteListFilter and the visible rows in clienteList. The
 * location action checks permissions and GPS before opening a map. The picture action checks
 * permissions, creates an image file and launches the camera, leaving the file path and client id
 * in static fields of MainActivity. The edit action runs GetDetalleCliente, which fetches the
 * client's details and opens a detail screen, or offers a retry through dialogReintentar when no
 * response arrives.
 */
package ar.com.garravex.infinito.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import ar.com.garravex.infinito.R;
import ar.com.garravex.infinito.activities.MainActivity;
import ar.com.garravex.infinito.activities.clientes.DetallesClienteActivity;
import ar.com.garravex.infinito.activities.clientes.MapaActivity;
import ar.com.garravex.infinito.classes.ClienteRelevamiento;
import ar.com.garravex.infinito.fragments.clientes.ClientesFragment;
import ar.com.garravex.infinito.helpers.MarshMallowPermission;
import ar.com.garravex.infinito.helpers.SessionManager;
import ar.com.garravex.infinito.helpers.Util;
import ar.com.garravex.infinito.server.Connection;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterClienteRelevamiento extends BaseAdapter implements Filterable {

    // Declare Variables

    private Context context;
    private Activity act;
    private SessionManager session;
    private List<ClienteRelevamiento> clienteList;
    private List<ClienteRelevamiento> clienteListFilter;
    private Filter filter;
    /**
     * Answers the camera, storage and location permission checks; built from the activity passed
     * to the constructor.
     */
    private MarshMallowPermission marshMallowPermission;

    public AdapterClienteRelevamiento(List<ClienteRelevamiento> clientesList, Context context, Activity activity) {
        this.clienteList = clientesList;
        // Both fields start as the same list. Only clienteList is replaced by filtering, so
        // clienteListFilter keeps the full set for resetData and for empty constraints.
        this.clienteListFilter = clientesList;
        this.context = context;
        session = new SessionManager(context);
        act = activity;
        marshMallowPermission = new MarshMallowPermission(activity);
    }

    @Override
    public int getCount() { if (clienteList!= null) return clienteList.size(); else return 0; }

    @Override
    public Filter getFilter() { return filter = new ItemsFilter();}

    @Override
    public Object getItem(int position) {
        return clienteList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // declare ViewHolde
        final ViewHolder viewHolder;
        // check if the view already exists
        // if so. no need to inflate and findViewById again!
        final ClienteRelevamiento cliente = clienteList.get(position);

        // A recycled row already holds its ViewHolder in the tag, so only new views are inflated
        // and searched.
        if (view == null) {

            view = LayoutInflater.from(context).inflate(R.layout.item_cliente_relev, viewGroup, false);

            viewHolder = new ViewHolder();

            viewHolder.nombreText  =(TextView)view.findViewById(R.id.tv_nombre);
            viewHolder.rolesText =(TextView)view.findViewById(R.id.tvRoles);
            viewHolder.direccionText=(TextView)view.findViewById(R.id.tv_direccion);
            viewHolder.saldoText  =(TextView)view.findViewById(R.id.tvSaldo);
            viewHolder.codigoText  =(TextView)view.findViewById(R.id.tvCodigo);
            LinearLayout layout = (LinearLayout)view.findViewById(R.id.ll_content_item);
            viewHolder.takePictureLayout =(LinearLayout)view.findViewById(R.id.llTakePicture);
            viewHolder.editLayout =(LinearLayout)view.findViewById(R.id.llEdit);
            viewHolder.takeLocationLayout =(LinearLayout)view.findViewById(R.id.llTakeLocation);


            view.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Set the results into TextViews
        viewHolder.nombreText.setText(cliente.getNombre());
        viewHolder.rolesText.setText(cliente.getRoles());
        viewHolder.direccionText.setText(cliente.getCalle() + " " + cliente.getNumero());
        viewHolder.saldoText.setText(cliente.getSaldo());
        // Pads the numeric id to at least seven digits, for example "315" shows as 0000315. A
        // non-numeric id throws NumberFormatException from Double.parseDouble.
        NumberFormat formatter = new DecimalFormat("#0000000");
        viewHolder.codigoText.setText(formatter.format(Double.parseDouble(cliente.getIdCliente())));



        // Listeners are reattached on every bind so that a recycled row acts on the client at its
        // current position.
        viewHolder.takeLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                geoLoc(cliente);
            }
        });

        viewHolder.takePictureLayout.setOnClickListener(new View.OnClickListener() {
         @Override
            public void onClick(View v) {
              registrarFoto(cliente);
                    }
        });

        viewHolder.editLayout .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new task per tap, because an AsyncTask instance can be executed only once.
                new GetDetalleCliente(cliente).execute();

            }
        });


        return view;
    }

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // filterList is for storing values after filter operation
            ArrayList<ClienteRelevamiento> filterList;
            // A null or empty constraint brings back the full original list.
            if (constraint == null || constraint.length() == 0) {

                // set the Original result to return
                results.count = clienteListFilter.size();
                results.values = clienteListFilter;

            } else {
                filterList = new ArrayList<ClienteRelevamiento>();
                try {
                    // Scans the rows currently shown, so successive constraints narrow an already
                    // filtered list until the full list is restored.
                    for (int i = 0; i < clienteList.size(); i++) {

                        String data = clienteList.get(i).getNombre();
                        String idCliente = clienteList.get(i).getIdCliente();
                        String calle = clienteList.get(i).getCalle();
                        String numero = clienteList.get(i).getNumero();
                        String roles = clienteList.get(i).getRoles();

                        // Case-insensitive substring test over name, id, street, number and roles;
                        // the first matching field adds the client and skips the rest, so no
                        // client is added twice.
                        if (data.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filterList.add(clienteList.get(i));
                        } else
                        if (idCliente.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filterList.add(clienteList.get(i));
                        }else
                        if (calle.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filterList.add(clienteList.get(i));
                        }else
                        if (numero.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filterList.add(clienteList.get(i));
                        }else
                        if (roles.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filterList.add(clienteList.get(i));
                        }
                    }
                } catch (NumberFormatException e) {
                    results.values = clienteListFilter;
                    results.count = clienteListFilter.size();
                }
                results.count = filterList.size();
                results.values = filterList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; values always holds a list of clients, so the cast succeeds.
            clienteList= (List<ClienteRelevamiento>) results.values;

            notifyDataSetChanged();
        }

    }

    /**
     * Fetches one client's full record on a background thread, then opens its detail screen. The
     * progress dialog shown in onPreExecute blocks the user until onPostExecute dismisses it. If
     * the request throws, res stays null, and onPostExecute treats that as a connection error.
     */
    private class GetDetalleCliente extends AsyncTask<Void,Void,Void> {

        private JSONObject res;
        private ProgressDialog dialog;
        private ClienteRelevamiento cliente;

        public GetDetalleCliente(ClienteRelevamiento cliente){
            this.cliente=cliente;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject requestBody = new JSONObject();
                // The body carries the session's client id, the tapped client's id as
                // idclientehijo, and the session's current profile; the token is also taken from
                // the session.
                requestBody.put("idcliente", session.getIdCliente());
                requestBody.put("idclientehijo", cliente.getIdCliente());
                requestBody.put("idcurrentprofile", session.getRolProfile());
                res = Connection.executeMethod(requestBody, "Cliente/GetDetalleCliente", "POST", session.getToken(), session);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed first, so every outcome closes the progress dialog, including a parse
            // failure caught below.
            dialog.dismiss();
            try {
                if(res!=null) {
                    // Only "OK" and "ERROR" are handled; any other respuesta value just closes the
                    // progress dialog and shows nothing.
                    if (res.getString("respuesta").equals("OK")) {

                        JSONObject jsonCliente = res.getJSONObject("cliente");
                        String idcliente = jsonCliente.getString("idcliente");
                        String cuit = jsonCliente.getString("cuit");
                        String nombre = jsonCliente.getString("nombre");
                        String razonsocial = jsonCliente.getString("razonsocial");
                        String idroles = jsonCliente.getString("idroles");
                        // new JSONArray throws when idroles is not JSON array text, and so does
                        // any getString whose key is missing. The outer catch then only prints the
                        // stack trace and no screen opens.
                        JSONArray jROles = new JSONArray(idroles);
                        String idtiponegocio = jsonCliente.getString("idtiponegocio");
                        String calle = jsonCliente.getString("calle");
                        String numero = jsonCliente.getString("numero");
                        String idlocalidad = jsonCliente.getString("idlocalidad");
                        String localidadnombre = jsonCliente.getString("localidadnombre");
                        String telefono = jsonCliente.getString("telefono");
                        String email = jsonCliente.getString("email");
                        String idtipoiva = jsonCliente.getString("idtipoiva");
                        String idtipofacturacion = jsonCliente.getString("idtipofacturacion");
                        String idtipoactividad = jsonCliente.getString("idtipoactividad");
                        String imagencliente = jsonCliente.getString("imagencliente");
                        String latitud = jsonCliente.getString("latitud");
                        // The constructor below takes latitud and longitud before imagencliente,
                        // which differs from the order the fields are read here.
                        String longitud = jsonCliente.getString("longitud");

                        // Guardamos el cliente
                        ClienteRelevamiento clienteSelected = new ClienteRelevamiento(idcliente,
                                cuit,
                                nombre,
                                razonsocial,
                                idroles,
                                idtiponegocio,
                                calle,
                                numero,
                                idlocalidad,
                                localidadnombre,
                                telefono,
                                email,
                                idtipoiva,
                                idtipofacturacion,
                                idtipoactividad,
                                latitud,
                                longitud,
                                imagencliente);


                        // The rebuilt client goes into the "cliente" extra, so ClienteRelevamiento
                        // has to be a type an Intent can carry.
                        Intent i = new Intent(context, DetallesClienteActivity.class);
                        i.putExtra("cliente", clienteSelected);
                        context.startActivity(i);
                    } else if (res.getString("respuesta").equals("ERROR")) {
                        JSONArray jsonErrores = res.getJSONArray("errores");
                        // The errores array is passed through Util.getMsjError and shown in an
                        // alert.
                        Util.showAlertDialog(context, context.getString(R.string.app_name), Util.getMsjError(jsonErrores), false, act);
                    }
                } else {

                    // res is null when doInBackground threw before assigning it, or when the call
                    // returned null, so the user is offered a retry.
                    dialogReintentar(cliente);

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(context);
            dialog.setTitle(context.getString(R.string.app_name));
            // Not cancelable, so the dialog stays on screen until onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setIcon(R.mipmap.ic_launcher_infinito);
            dialog.setMessage(context.getString(R.string.espere_dialog));
            dialog.show();

        }
    }


    private static class ViewHolder{

        TextView nombreText;
        TextView rolesText;
        TextView direccionText;
        TextView codigoText;
        TextView saldoText;
        LinearLayout takePictureLayout;
        LinearLayout editLayout;
        LinearLayout takeLocationLayout;

    }

    public void resetData() {
        clienteList = clienteListFilter;
    }

    /**
     * Needs both storage and camera permission. With either missing, it shows a dialog that leads
     * to this app's settings page rather than requesting the permission.
     */
    public void registrarFoto(ClienteRelevamiento cliente){

        boolean writeExternalStorage = marshMallowPermission.checkPermissionForExternalStorage();
        boolean permisoCamera = marshMallowPermission.checkPermissionForCamera();
        if (writeExternalStorage && permisoCamera) {

            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photoFile = null;
            try {
                // If the file cannot be created, the method returns without a message and the
                // camera is not launched.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                return;
            }

            // The authority must match a FileProvider the app declares, or getUriForFile throws
            // IllegalArgumentException. The content URI lets the camera app write into the app's
            // own picture folder.
            Uri photoUri = FileProvider.getUriForFile(context, "ar.com.garravex.infinito.provider", photoFile);
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // The result returns to the activity under ClientesFragment.CAMERA_PIC_REQUEST. The
            // client id then goes into a static field of MainActivity, which ties the captured
            // file, whose path createImageFile stored, to this client.
            act.startActivityForResult(intentCamera, ClientesFragment.CAMERA_PIC_REQUEST);
            MainActivity.idClienteCameraRequest = cliente.getIdCliente();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.mipmap.ic_launcher_infinito);
            builder.setTitle(context.getString(R.string.app_name));
            builder.setMessage("Debe activar los permisos de la app. La opción se encuentra en: Información de la aplicación -> Permisos ");
            builder.setCancelable(false);
            builder.setPositiveButton("Ir a Información de la aplicación", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package URI makes the settings action open this app's own details page.
                    Uri uri = Uri.fromParts("package", act.getPackageName(), null);
                    intent.setData(uri);
                    context.startActivity(intent);
                    dialog.dismiss();
                }

            });

            AlertDialog alert = builder.create();
            alert.show();
        }


    }

    /**
     * Opens the map only when both location permissions are granted and the GPS provider is on.
     * With GPS off it offers the location settings, and with a permission missing it shows the
     * same settings dialog as registrarFoto.
     */
    public void geoLoc(ClienteRelevamiento cliente){

        boolean fineLocation = marshMallowPermission.checkPermissionForAccessFineLocation();
        boolean coarseLocation = marshMallowPermission.checkPermissionForAccessCoarseLocation();

        if (((fineLocation && coarseLocation))) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider is checked; other location providers being on does not count.
            boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (gpsEnabled) {
                Intent mapActivityIntent = new Intent();
                mapActivityIntent.setClass(context, MapaActivity.class);
                mapActivityIntent.putExtra("cliente", cliente);
                act.startActivity(mapActivityIntent);
            } else { // GPS deshabilitado
                showGPSDisabledAlertToUser();
            }
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setIcon(R.mipmap.ic_launcher_infinito);
            builder.setTitle(context.getString(R.string.app_name));
            builder.setMessage("Debe activar los permisos de la app. La opción se encuentra en: Información de la aplicación -> Permisos ");
            builder.setCancelable(false);
            builder.setPositiveButton("Ir a Información de la aplicación", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", act.getPackageName(), null);
                    intent.setData(uri);
                    context.startActivity(intent);
                    dialog.dismiss();
                }

            });

            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    /**
     * A non-cancelable alert whose only button opens the system location settings; nothing here
     * retries, so the location action must be tapped again afterwards.
     */
    private void showGPSDisabledAlertToUser() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher_infinito);
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder
                .setMessage("Active GPS para enviar posición")
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                context.startActivity(callGPSSettingIntent);
                            }
                        }
                );
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * The OK handler is empty because a dialog button closes the dialog on its own. Reintentar
     * starts a fresh GetDetalleCliente for the same client, which shows its progress dialog again.
     */
    public void dialogReintentar(final ClienteRelevamiento cliente){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage("Error de conexión");
        builder.setIcon(R.drawable.ic_error_black_24dp);
        builder.setNegativeButton("OK",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("Reintentar",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new GetDetalleCliente(cliente).execute();
            }
        });
        builder.show();
    }

    /**
     * File.createTempFile inserts a generated unique part between the prefix and ".jpg", so two
     * photos taken in the same second still get distinct files in the app's external Pictures
     * folder.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // The absolute path is saved in a static field of MainActivity before the camera starts, a
        // side effect registrarFoto depends on.
        MainActivity.pathImagenCliente = image.getAbsolutePath();
        return image;
    }
}
