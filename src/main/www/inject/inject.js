// Run by InjectJSPlugin once each page has finished loading.
window.__injected = true;
