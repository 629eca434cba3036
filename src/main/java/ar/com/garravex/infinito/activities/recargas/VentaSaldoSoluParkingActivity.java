package ar.com.garravex.infinito.activities.recargas;

/**
 * SoluParking balance sale (form 8, article 115): a parking top-up like Córdoba's, with the phone
 * (prefijo + numero), the plate and the amount as aux1..aux3.
 */
public class VentaSaldoSoluParkingActivity extends RecargaEstacionamientoCordobaActivity {
}
