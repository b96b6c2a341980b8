package com.landador.querypriceproject;

/**
 * The shop server's answer to GET /get_articulo?code=..., parsed with Gson. A failed lookup carries
 * its text in msg, message or error, and a missing product the code "404".
 */
public class GetPriceSuccess {
    private boolean success;
    private String code;
    private String msg;
    private String message;
    private String error;
    private DataBean data;

    public boolean isSuccess() { return success; }

    public String getCode() { return code; }

    public String getMsg() { return msg; }

    public String getMessage() { return message; }

    public String getError() { return error; }

    public DataBean getData() { return data; }

    public static class DataBean {
        private String nombreES;
        /** The price as text, for example "12.50". */
        private String precioDetalle;
        /** The discount in whole percent; 0 when there is none. */
        private int descuento;

        public String getNombreES() { return nombreES; }

        public String getPrecioDetalle() { return precioDetalle; }

        public int getDescuento() { return descuento; }
    }
}
