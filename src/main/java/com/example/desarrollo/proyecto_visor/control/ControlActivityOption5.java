package com.example.desarrollo.proyecto_visor.control;

/**
 * Modo de visualización 4: se muestra como el modo 3 (ControlActivityOption4).
 */
public class ControlActivityOption5 extends ControlActivityOption4 {
}
