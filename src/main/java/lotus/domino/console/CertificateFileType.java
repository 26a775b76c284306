/*
 * Holds a certificate file's name, password and type through same-named setter and getter pairs,
 * and tracks whether the file counts as imported.
 */
package lotus.domino.console;

class CertificateFileType {
    private String fileName;
    private String filePassword;
    private String fileType;
    private boolean imported;

    public void fileName(String fileName) {
	this.fileName=fileName;
    }

    public void filePassword(String filePassword) {
	this.filePassword=filePassword;
	// A password of exactly "****" marks the file as imported; other values leave the flag
	// unchanged.
	if ("****".equals(filePassword)) imported(true);
    }

    public void fileType(String fileType) {
	this.fileType=fileType;
    }

    public void imported(boolean imported) {
	this.imported=imported;
    }

    public String fileName(){
	return fileName;
    }

    public String filePassword() {
	// An empty password is replaced by one derived from the file name; a null password makes
	// isEmpty throw.
	return filePassword.isEmpty() ? ConsoleConstants.generateCertPassword(fileName) : filePassword;
    }

    public String maskedFilePassword() {
	// Imported files always show "****"; others show the stored password.
	return imported ? "****": filePassword;
    }

    public String fileType() {
	return fileType;
    }

    public boolean imported() {
	return imported;
    }

}
