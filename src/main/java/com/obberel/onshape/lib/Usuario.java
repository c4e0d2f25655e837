package com.obberel.onshape.lib;

/**
 * Holds a password and a root flag for each user, and resolves user numbers through Cons.USUARIOS.
 * A number is either an index into that list or one of the codes 1000, 2000, 3000 and 4000, which
 * map to fixed names and always count as root.
 */
public class Usuario {


    private String password;
    private boolean root;

    private String getPassword() {
        return password;
    }

    private boolean isRoot() {
        return root;
    }

    Usuario (String password, boolean root) {
        this.password = password;
        this.root = root;
    }

    @Override
    public String toString() {
        return "[" + password + "] " + (root ? "ROOT" : "USUARIO");
    }

    /**
     * Linear search that returns the index of the first user whose password equals usr, or -1 when
     * none matches.
     */
    public static int encuentraUsuario(String usr) {
        int posicion = -1;

        int contador = 0;
        for (Usuario usuario : Cons.USUARIOS) {
            if (usuario.getPassword().equals(usr)) {
                posicion = contador;
                break;
            }
            contador++;
        }

        return posicion;
    }

    public static boolean esRoot(int posicion) {
        if (posicion == 1000) {
            return true;
        }
        if (posicion == 2000) {
            return true;
        }
        if (posicion == 3000) {
            return true;
        }
        if (posicion == 4000) {
            return true;
        }
        // Only indices 0 to 9 are looked up in the list; any other number, including -1 from a
        // failed search, is not root.
        if ((posicion >= 0) && (posicion <= 9)) {
            return (Cons.USUARIOS.get(posicion).isRoot());
        }
        return false;
    }

    public static String getPassword(int posicion) {
        if (posicion == 1000) {
            return Cons.NOMBRE_USUARIO_MASTER;
        }
        if (posicion == 2000) {
            return Cons.NOMBRE_USUARIO_LIMIT;
        }
        if (posicion == 3000) {
            return Cons.NOMBRE_USUARIO_BASICO;
        }
        if (posicion == 4000) {
            return Cons.NOMBRE_USUARIO_XMASTER;
        }
        if ((posicion >= 0) && (posicion <= 9)) {
            return Cons.USUARIOS.get(posicion).getPassword();
        }
        // Unknown numbers, including -1, give an empty string.
        return "";
    }

}
