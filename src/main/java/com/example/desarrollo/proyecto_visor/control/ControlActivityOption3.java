package com.example.desarrollo.proyecto_visor.control;

/**
 * Modo de visualización 2: se muestra como el modo 0 (ControlActivityOption1).
 */
public class ControlActivityOption3 extends ControlActivityOption1 {
}
